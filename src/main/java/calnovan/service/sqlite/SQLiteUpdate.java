/*
 * Update handler for SQLite. The where clause passes through unchanged, and geometry values are
 * built with the shared GeomFromText and GeomFromWKB helpers.
 */
package calnovan.service.sqlite;

import calnovan.service.UpdateHandler;

/*
 * Calnovan project
 */
public class SQLiteUpdate extends UpdateHandler {

    @Override
    protected String getVendorClause(String whereClause) {
        // TODO check my clause
        return whereClause;
    }

    @Override
    protected void geomFromText(StringBuilder buf, String text, String srs) {
        SQLite.geomFromText(buf, text, srs);
    }

    @Override
    protected void geomFromWKB(StringBuilder buf, String text, String srs) {
        SQLite.geomFromWKB(buf, text, srs);
    }

}
