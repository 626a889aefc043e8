/*
 * Static helpers that append a spatial constructor call, GeomFromText(param,srs) or
 * GeomFromWKB(param,srs), to a SQL buffer; for example, params "?" and "?" give GeomFromText(?,?).
 */
package calnovan.service.sqlite;

/*
 * Calnovan project
 */
public class SQLite  {

    public static void geomFromText(StringBuilder sqlBuf, String param, String srs) {
        sqlBuf.append("GeomFromText(");
        sqlBuf.append(param).append(",").append(srs).append(")");
    }

    public static void geomFromWKB(StringBuilder sqlBuf, String param, String srs) {
        sqlBuf.append("GeomFromWKB(");
        sqlBuf.append(param).append(",").append(srs).append(")");
    }
}
