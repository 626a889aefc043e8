/*
 * Runs SQLite/SpatiaLite DDL for a named connection node: it creates and drops tables, enables and
 * disables spatial indexes, and checks whether a table exists. Each DDL method builds a SQL
 * string, wraps it in a ReqExecute and runs it through the inherited perform. A failure becomes a
 * ServiceException that carries the SQL text. createTable may issue two statements in order: the
 * plain CREATE TABLE first, then AddGeometryColumn, which needs the table to exist. isExist does
 * not use perform; it queries sqlite_master directly on a pooled connection.
 */
package calnovan.service.sqlite;

import calnovan.geom.TypeDef;
import calnovan.io.ReqExecute;
import calnovan.io.SelectDB;
import calnovan.service.ColumnDef;
import calnovan.service.DBConnection;
import calnovan.service.DBPoolManager;
import calnovan.service.DDLHandler;
import calnovan.service.ExecuteHandler;
import calnovan.service.ServiceException;
import calnovan.utils.IOUtil;

import java.sql.Connection;

/*
 * Calnovan project
 */
public class SQLiteExecute extends ExecuteHandler implements DDLHandler {

    public SQLiteExecute() {
        // NOP
    }

    /**
     * Non-geometry columns go into the CREATE TABLE text. Only the last geometry column found in
     * cds is kept for the AddGeometryColumn step.
     */
    @Override
    public void createTable(final String node, final String tableName,
            final ColumnDef[] cds, final String srs) {
        try {
            final StringBuilder sqlBuf = new StringBuilder(1024 * 4);
            sqlBuf.append("CREATE TABLE ").append(tableName).append("(");
            ReqExecute req;
            ColumnDef geomDef = null;
            ColumnDef cd;

            for (int i = 0; i < cds.length; i++) {
                cd = cds[i];
                if (TypeDef.isGeomType(cd.getType())) {
                    // geometry column is added afterwards with AddGeometryColumn
                    geomDef = cd;
                } else if (cd.getType() == TypeDef.SERIAL) {
                    // SERIAL maps to an auto-incrementing integer key, so a column id becomes "id
                    // INTEGER PRIMARY KEY AUTOINCREMENT, ".
                    sqlBuf.append(cd.getName()).
                            append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
                } else {
                    sqlBuf.append(cd.sql()).append(", ");
                }
            }
            // a table of only a geometry column has no comma to drop
            final int comma = sqlBuf.lastIndexOf(", ");
            // Cuts the trailing ", " after the last column, so "CREATE TABLE t(id ..., name ..., "
            // ends as "CREATE TABLE t(id ..., name ..." before ");" is added.
            if (comma >= 0) {
                sqlBuf.delete(comma, sqlBuf.length());
            }
            sqlBuf.append(");");
            req = new ReqExecute(node);
            req.setSQL(sqlBuf.toString());

            try {
                // No output or log session is passed, because only success or failure matters
                // here.
                this.perform(req, null, null);
            } catch (Exception e) {
                throw new ServiceException("Create Table Error : " +
                        sqlBuf.toString());
            }

            // For example, table t, column geom and srs 4326 give SELECT
            // AddGeometryColumn('t','geom',4326,'<type name>','XY'); the dimension is always XY.
            if (geomDef != null) {
                sqlBuf.setLength(0);
                sqlBuf.append("SELECT AddGeometryColumn(");
                sqlBuf.append("'").append(tableName).append("',");
                sqlBuf.append("'").append(geomDef.getName()).append("',");
                sqlBuf.append(srs).append(",");
                sqlBuf.append("'").append(TypeDef.asString(geomDef.getType())).
                        append("'");
                sqlBuf.append(",'XY');");

                // The same ReqExecute, and so the same node, is reused for the second statement.
                req.setSQL(sqlBuf.toString());

                try {
                    this.perform(req, null, null);
                } catch (Exception e) {
                    throw new ServiceException("Create SpatialTable Error : " +
                            sqlBuf.toString());
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original throwable, so a ServiceException raised above passes out
            // unchanged; the throw keyword tells the compiler that control ends here.
            throw rethrow(thrown);
        }
    }

    @Override
    public void dropTable(final String node, final String tableName) {
        try {
            final String sql = " Drop Table " + tableName + ";";
            ReqExecute req = new ReqExecute(node);

            req.setSQL(sql);

            try {
                this.perform(req, null, null);
            } catch (Exception e) {
                throw new ServiceException("Drop Table Error : " + sql);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void createSpatialIndex(final String node, final String tableName,
            final String columnName) {
        try {
            final String sql = "SELECT CreateSpatialIndex ('" +
                   tableName + "','" + columnName + "');";
            ReqExecute req = new ReqExecute(node);

            req.setSQL(sql);

            try {
                this.perform(req, null, null);
            } catch (Exception e) {
                throw new ServiceException("Create Index Error : " + sql);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void dropSpatialIndex(final String node, final String tableName) {
        // This overload assumes the geometry column is named _geometry.
        final String columnName = "_geometry";
        dropSpatialIndex(node, tableName, columnName);
    }

    public void dropSpatialIndex(final String node, final String tableName,
            final String columnName) {
        try {
            // Calls SpatiaLite's DisableSpatialIndex for the table and column pair, for example
            // ('roads','_geometry').
            final String sql = "SELECT DisableSpatialIndex ('" +
                    tableName + "','" + columnName + "');";
            ReqExecute req = new ReqExecute(node);

            req.setSQL(sql);

            try {
                this.perform(req, null, null);
            } catch (Exception e) {
                throw new ServiceException("Drop Index Error : " + sql);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    @Override
    public boolean isExist(final String node, final String tableName) {
        // Parameter 1 is the table name. Only sqlite_master rows of type table are counted, so an
        // index or view with that name does not count and 0 means the table is absent.
        final String sql = "SELECT count(tbl_name) FROM sqlite_master " +
                "WHERE tbl_name=? and type='table'";
        final DBPoolManager dbMgr = DBPoolManager.getManager();
        DBConnection conn = null;
        SelectDB q = null;
        boolean isExist = false;

        try {
            conn = dbMgr.getConnection(node);
            Connection jdbcConn = conn.connection();
            q = new SelectDB(jdbcConn, sql);
            q.setString(1, tableName);
            q.execute();
            // A count aggregate yields exactly one row, so next() is not checked.
            q.next();
            if (q.getInt(1) > 0) {
                isExist = true;
            }

        } catch (Exception e) {
            // Any failure, including failing to get a connection, becomes a ServiceException that
            // holds the stack trace text.
            throw new ServiceException(IOUtil.getStackTrace(e));
        } finally {
            // Runs on every path, returning the pooled connection to its node before the query is
            // cleared.
            dbMgr.freeConnection(conn, node);
            clear(q);
        }

        return isExist;
    }

    // Rethrows any throwable as is, without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
