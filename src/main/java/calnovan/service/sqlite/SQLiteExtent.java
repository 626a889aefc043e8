/*
 * SQLite variant of extent queries. It reads geometries as WKB through AsBinary and builds a where
 * clause selecting rows whose geometry intersects a text geometry given as bound parameters.
 */
package calnovan.service.sqlite;

import calnovan.geom.Envelope;
import calnovan.io.XColumn;
import calnovan.service.ExtentHandler;
import calnovan.service.pgsql.PgSQL;
import calnovan.utils.StrUtil;

/*
 * Calnovan project
 */
public class SQLiteExtent extends ExtentHandler {
    
    @Override
    protected String getWKBColumn(final XColumn xc) {
        final StringBuilder buf = new StringBuilder(50);
        buf.append("AsBinary(").append(xc.getName()).append(")");
        return buf.toString();
    }

    @Override
    protected void getExtentClause(final StringBuilder buf,
            final String gname,
            final String pkey,
            final String excepts,
            final Envelope env) {

        // The intersect test binds two parameters (geometry text, srs). A non-null envelope adds
        // two more, and each excepted key adds one.
        buf.append(" where Intersects(");
        buf.append(gname).append(", ");
        SQLite.geomFromText(buf, "?", "?");
        buf.append(")");

        if (env != null && !env.isNull()) {
            buf.append(" and not ST_Contains(");
            buf.append(gname).append(", ");
            PgSQL.geomFromText(buf, "?", "?");
            buf.append(")");
        }

        if (!StrUtil.isEmpty(excepts)) {
            buf.append(" and ").append(pkey);
            // Each comma-separated key becomes a placeholder, so excepts "12,15,20" gives "not
            // in(?,?,?)".
            buf.append(" not in(").append(excepts.replaceAll("[^,]+", "?")).append(")");
        }
    }
    
}
