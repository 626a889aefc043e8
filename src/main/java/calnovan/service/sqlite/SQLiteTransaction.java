/*
 * Executes a transaction request: a batch of update, insert and delete requests runs on one pooled
 * connection with auto-commit off. The batch is committed together or rolled back at the first
 * failure. Each sub-request gets a fresh SQLite handler that puts its SQL on the shared QueryDB
 * and then runs it, so all statements share the transaction. After the commit, a one-record reply
 * holding a count message is written to the output and the timings go to the log session.
 */
package calnovan.service.sqlite;

import calnovan.io.DataOutput;
import calnovan.io.QueryDB;
import calnovan.io.ReqDelete;
import calnovan.io.ReqInsert;
import calnovan.io.ReqTransaction;
import calnovan.io.ReqUpdate;
import calnovan.io.Request;
import calnovan.service.DBConnection;
import calnovan.service.DBPoolManager;
import calnovan.service.LogSession;
import calnovan.service.SQLHandler;
import calnovan.service.ServiceException;
import calnovan.utils.IOUtil;

import java.sql.Connection;

/*
 * Calnovan project
 */
public class SQLiteTransaction extends SQLHandler {

    
    @Override
    public void perform( final Request req, final DataOutput out,
            final LogSession logSession) {
        try {
            // Only type 100 is accepted, since the request is cast to ReqTransaction next; a null
            // request is rejected the same way.
            if ((req == null) || (req.getType() != 100)) {
                throw new ServiceException(
                    "Invalid Request Packet Type!.I'm Transaction Type");
            }
            
            final long readBTime = System.currentTimeMillis();
            final ReqTransaction reqTransaction = (ReqTransaction) req;
            final DBPoolManager dbMgr = DBPoolManager.getManager();
            final String nodeName = reqTransaction.getNodeName();
            DBConnection conn = null;
            QueryDB q = null;

            try {
                conn = dbMgr.getConnection(nodeName);
                Connection jdbcConn = conn.connection();
                q = new QueryDB(jdbcConn);
                q.setAutoCommit(false);

                int type;
                Request reqEntity;
                int numRequest = reqTransaction.getNumRequest();

                for (int i = 0; i < numRequest; i++) {
                    reqEntity = reqTransaction.getRequest(i);
                    type = reqEntity.getType();
                    // Codes 3, 4 and 5 select update, insert and delete, matching the casts; any
                    // other sub-request type is skipped without error.
                    switch (type) {
                        case 3: {
                            SQLiteUpdate updateHandle = new SQLiteUpdate();
                            // The SQL is set on the shared query before the handler is given that
                            // query and the request.
                            q.setQuery(updateHandle.getSQL((ReqUpdate) reqEntity));
                            updateHandle.update(q, (ReqUpdate) reqEntity);
                            break;
                        }
                        case 4: {
                            SQLiteInsert insertHandle = new SQLiteInsert();
                            q.setQuery(insertHandle.getSQL((ReqInsert) reqEntity));
                            insertHandle.insert(q, (ReqInsert) reqEntity);
                            break;
                        }
                        case 5: {
                            SQLiteDelete deleteHandle = new SQLiteDelete();
                            q.setQuery(deleteHandle.getSQL((ReqDelete) reqEntity));
                            deleteHandle.delete(q, (ReqDelete) reqEntity);
                            break;
                        }
                        default:
                            break;
                    }
                }// end for

                // Reached only when every sub-request succeeded; nothing has been written to out
                // before this point.
                q.commit();
                
                // The read end and send start are taken back to back. Read time covers getting the
                // connection, running the statements and committing; send time covers writing the
                // reply.
                final long readETime = System.currentTimeMillis();
                final long sendBTime = System.currentTimeMillis();
                final String msg = "Transaction Count= " + q.getUpdateCount();
                
                out.writeHeader((byte) 50);
                out.setString(1, msg);
                out.writeRecord();
                out.writeTailer();
                out.flush();
                
                if (logSession != null) {
                    final long sendETime = System.currentTimeMillis();
                    // The logged size is the message's length in the platform default charset.
                    final int sendBytes = msg.getBytes().length;
                    logSession.setWorkTime(
                        (readETime - readBTime),
                        (sendETime - sendBTime),
                        sendBytes);
                }
                
            } catch (Exception e) {
                try {
                   // Rollback errors are swallowed so that the ServiceException carries the
                   // original exception's stack trace.
                   q.rollback();
                } catch (Exception ignored) {
                    // NoOp
                }
                throw new ServiceException(IOUtil.getStackTrace(e));
            } finally {
                // Runs on success and failure alike, returning the connection to the node's pool
                // before the query is cleared.
                dbMgr.freeConnection(conn, nodeName);
                clear(q);
                
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable as is, without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
