package calnovan.service.pgsql;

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

/**
 * 트랜젝션에 속한 서브 요청을 처리한다.
 * (주의) 이 기능은 DDL 문장은 지원되지 않는다.
 */
public class PgSQLTransaction extends SQLHandler{

	/** 
	 * 서브 요청 처리기(Insert, Delete, Update)를 호출하여 요청 문장을 처리한다.
	 */
	public void perform(Request reader, DataOutput writer, LogSession log) {
		// 100: 트랜잭션 요청 타입
		if(reader == null || reader.getType() != 100) {
			// Only type 100 is accepted, which the cast to ReqTransaction below relies on.
			throw new ServiceException("Invalid Request Packet Type!.I'm Transaction Type");
		}
		
		long s = System.currentTimeMillis();
		ReqTransaction request = (ReqTransaction)reader;
		DBPoolManager manager = DBPoolManager.getManager();
		String nodeName = request.getNodeName();
		DBConnection conn = null;
		QueryDB db = null;
		
		try {
			// 트랜잭션 처리는 Connection 객체를 공유하여야 하기 때문에 Connection을 직접 대여 받도록 한다.
			Connection real = (conn = manager.getConnection(nodeName)).connection();
			db = new QueryDB(real);
			// With autocommit off, every sub-request runs on this one borrowed connection and
			// nothing is visible until commit.
			db.setAutoCommit(false);
			
			int count = request.getNumRequest();
			Request sub = null;
			
			// 서브 요청 타입 (3: Update, 4: Insert, 5: Delete)
			for(int i=0; i< count; i++){
				sub = request.getRequest(i);
				// Sub-request types other than 3, 4 and 5 are skipped without error.
				switch(sub.getType()){
					case 3:
						PgSQLUpdate update = new PgSQLUpdate();
						// Each sub-request's SQL is set on the shared db before its handler runs
						// against it.
						db.setQuery(update.getSQL((ReqUpdate)sub));
						update.update(db, (ReqUpdate)sub);
						break;
					case 4:
						PgSQLInsert insert = new PgSQLInsert();
						db.setQuery(insert.getSQL((ReqInsert)sub));
						insert.insert(db, (ReqInsert)sub);
						break;
					case 5:
						PgSQLDelete delete = new PgSQLDelete();
						db.setQuery(delete.getSQL((ReqDelete)sub));
						delete.delete(db, (ReqDelete)sub);
						break;
				}
			}
			
			// 커밋
			db.commit();
			// Work time covers execution and commit. Writing the reply is timed separately below.
			long work = System.currentTimeMillis()-s;
			
			// Write Time 측정 시작
			s = System.currentTimeMillis();
			
			// 응답 문장을 생성한다.
			String msg = "Transaction Count= "+db.getUpdateCount();
			writer.writeHeader((byte)50);
			writer.setString(1, msg);
			writer.writeRecord();
			writer.writeTailer();
			writer.flush();
			
			// Write Time
			long write = System.currentTimeMillis() -s;
			
			// 기록.
			if(log != null){
				// The byte length uses the platform default charset.
				log.setWorkTime(work, write, msg.getBytes().length);
			}
			
		}
		catch (Exception e) {
			// db is null if borrowing the connection failed. The empty catch lets the original
			// error be the one rethrown.
			try {db.rollback();} catch (Exception e1) {}
			
			throw new ServiceException(IOUtil.getStackTrace(e));
			
		}
		finally {
			// The connection goes back to the pool whether the transaction committed or rolled
			// back.
			manager.freeConnection(conn, nodeName);
			clear(db);
		}
	}
}
