/*
 * Runs a client-supplied SQL statement on a pooled connection for the request's node as one
 * transaction, commits it, and writes a single "Execute OK." record when an output is given. Any
 * failure rolls back and is rethrown as a ServiceException holding the stack trace, and the
 * finally block returns the connection and clears the query object.
 */
package calnovan.service;

import calnovan.io.DataOutput;
import calnovan.io.QueryDB;
import calnovan.io.ReqExecute;
import calnovan.io.Request;
import calnovan.utils.IOUtil;

import java.sql.Connection;

/**
 * 요청된 SQL 구문을 실행하고 commit 수행<br>
 * <br>
 * <br>
 * ExecuteHandler
 */
public class ExecuteHandler extends SQLHandler {
	
	/**
	 * 하나의 Request객체 item 요청에 대해 작업수행
	 * @param parse Request객체의 item
	 * @param out 결과 출력 객체
	 * @param log 로그 세션
	 */	
	@Override
	public void perform(Request parse, DataOutput out, LogSession log) {
		try{
			// 7: execute 요청 타입
			if((parse == null) || (parse.getType() != 7)) throw new ServiceException("Invalid Request Packet Type!."+"I'm Execute Type");
			check();
			long workStart = System.currentTimeMillis();
			ReqExecute req = (ReqExecute)parse;
			DBPoolManager manager = DBPoolManager.getManager();
			String nodeName = req.getNodeName();
			QueryDB updator = null;
			DBConnection db = null;
			try{
				db = manager.getConnection(nodeName);
				Connection conn = db.connection();
				updator = new QueryDB(conn, req.getSQL());
				// Auto-commit is off so execute and commit form one transaction, which lets the
				// rollback below undo the statement on failure.
				updator.setAutoCommit(false);
				updator.execute();
				updator.commit();
				if(out != null){
					// Query time runs from workStart, so it covers taking the connection,
					// executing and committing.
					long queryTime = System.currentTimeMillis() - workStart;
					long writeTime = System.currentTimeMillis();
					String result = "Execute OK.";
					out.writeHeader((byte)50);
					out.setString(1, result);
					out.writeRecord();
					out.writeTailer();
					out.flush();
					writeTime = System.currentTimeMillis() - writeTime;
					if(log != null) log.setWorkTime(queryTime, writeTime, result.getBytes().length);
				}
			}catch(Exception e){
				// A failed rollback is ignored so the original error is the one reported.
				if(updator != null) try{ updator.rollback(); } catch(Exception r){}
				String stackTrace = IOUtil.getStackTrace(e);
				throw new ServiceException(stackTrace);
			}finally{	
				// Runs on success and failure alike; db is still null here when getConnection
				// threw.
				manager.freeConnection(db, nodeName);
				clear(updator);
			}
		}catch(Throwable t){
			throw rethrow(t);
		}
	}
	
	// 선언되지 않은 checked 예외를 그대로 전달
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked at run time, so the throwable leaves unchanged; the
		// RuntimeException return type only allows writing "throw rethrow(t)".
		throw (T) thrown;
	}
}
