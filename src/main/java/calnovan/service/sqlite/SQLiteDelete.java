/*
 * Delete handler for SQLite that passes the where clause through unchanged, with no vendor
 * rewriting.
 */
package calnovan.service.sqlite;

import calnovan.service.DeleteHandler;

/*
 * Calnovan project
 */
public class SQLiteDelete extends DeleteHandler {

    @Override
    protected String getVendorClause(String whereClause) {
        return whereClause;
    }

}
