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
    protected void writeColumnInfo(DataOutput out, SelectDB prep, int type) {
        throw new UnsupportedOperationException("not supported yet");
    }

    @Override
    protected String getVendorColumn(String geomColumn) {
        return geomColumn;
    }

    @Override
    protected String getVendorClause(String geomColumn) {
        return geomColumn;
    }
}
