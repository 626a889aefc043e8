/*
 * Insert handler for SQLite that builds geometry values with the shared GeomFromText and
 * GeomFromWKB helpers, passing text and srs straight through.
 */
package calnovan.service.sqlite;

import calnovan.service.InsertHandler;

/*
 * Calnovan project
 */
public class SQLiteInsert extends InsertHandler {

    @Override
    protected void geomFromText(StringBuilder buf, String text, String srs) {
        SQLite.geomFromText(buf, text, srs);
    }

    @Override
    protected void geomFromWKB(StringBuilder buf, String text, String srs) {
        SQLite.geomFromWKB(buf, text, srs);
    }
}
