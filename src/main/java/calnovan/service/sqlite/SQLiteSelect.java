/*
 * Select handler for SQLite. Column names and clauses pass through unchanged, while the layer-info
 * SQL and column-info writing throw UnsupportedOperationException, so any request path reaching
 * them fails.
 */
package calnovan.service.sqlite;

import calnovan.io.DataOutput;
import calnovan.io.ReqSelect;
import calnovan.io.SelectDB;
import calnovan.service.SelectHandler;

/*
 * Calnovan project
 */
public class SQLiteSelect extends SelectHandler {

    @Override
    protected String getLayerInfoSQL(ReqSelect req) {
        throw new UnsupportedOperationException("not supported yet");
    }

    @Override
    protected void writeColumnInfo(DataOutput out, SelectDB prep, int column) {
        throw new UnsupportedOperationException("not supported yet");
    }

    @Override
    protected String getVendorColumn(String column) {
        return column;
    }

    @Override
    protected String getVendorClause(String clause) {
        return clause;
    }
}
