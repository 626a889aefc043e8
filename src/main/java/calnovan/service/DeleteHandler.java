package calnovan.service;

import calnovan.io.DataOutput;
import calnovan.io.DeleteDB;
import calnovan.io.QueryDB;
import calnovan.io.ReqDelete;
import calnovan.io.Request;
import calnovan.io.XColumn;
import calnovan.utils.IOUtil;

import java.sql.Connection;

/**
 * Delete통한 Table Data Delete를 수행<br>
 * <br>
 * <br>
 * DeleteHandler
 */
public abstract class DeleteHandler extends SQLHandler {
	
	/**
	 * 하나의 Request객체 item 요청에 대해 작업수행
	 * @param parse Request객체의 item
	 * @param out 결과 출력 객체
	 * @param log 로그 세션
	 */	
	@Override
	public void perform(Request parse, DataOutput out, LogSession log) {
		// Any Throwable, including checked exceptions, is passed on unchanged through rethrow, so
		// perform needs no throws clause.
		try{
			// 5: delete 요청 타입
			if((parse == null) || (parse.getType() != 5)) throw new ServiceException("Invalid Request Packet Type!."+"I'm Delete Type");
			check();
			long workStart = System.currentTimeMillis();
			ReqDelete req = (ReqDelete)parse;
			String sql = null;
			try{
				sql = getSQL(req);
				if(log != null) log.append("SQL= "+sql);
			}catch(Exception e){
				String stackTrace = IOUtil.getStackTrace(e);
				throw new ServiceException(stackTrace);
			}
			DBPoolManager manager = DBPoolManager.getManager();
			String nodeName = req.getNodeName();
			DeleteDB updator = null;
			DBConnection db = null;
			try{
				db = manager.getConnection(nodeName);
				Connection conn = db.connection();
				updator = new DeleteDB(conn, sql);
				// Autocommit is off so the delete is committed in one step here, or rolled back in
				// the catch below.
				updator.setAutoCommit(false);
				delete(updator, req);
				updator.commit();
				long queryTime = System.currentTimeMillis() - workStart;
				if(out != null){
					long writeTime = System.currentTimeMillis();
					String result = "Delete Count= "+updator.getUpdateCount();
					out.writeHeader((byte)50);
					out.setString(1, result);
					out.writeRecord();
					out.writeTailer();
					out.flush();
					writeTime = System.currentTimeMillis() - writeTime;
					if(log != null) log.setWorkTime(queryTime, writeTime, result.getBytes().length);
				}
			}catch(Exception e){
				// A failing rollback is ignored so that the original exception is the one
				// reported.
				if(updator != null) try{ updator.rollback(); } catch(Exception r){}
				String stackTrace = IOUtil.getStackTrace(e);
				throw new ServiceException(stackTrace);
			}finally{
				// Runs even when getConnection threw, in which case db is still null.
				manager.freeConnection(db, nodeName);
				clear(updator);
			}
		}catch(Throwable t){
			throw rethrow(t);
		}
	}
	
	/**
	 * 하나의 QueryDB객체에 대해 Delete 수행
	 * @param updator QueryDB객체
	 * @param req Delete요청객체 
	 */
	public void delete(QueryDB updator, ReqDelete req){
		int numSetters = req.getNumSetter();
		for(int i = 0; i < numSetters; i++){
			XColumn column = req.getSetter(i);
			// Setter values are bound by position starting at 1, so their count and order must
			// match the placeholders in the where clause.
			ensureQuery(updator, column.getType(), column.getValue(), i+1);
		}
		updator.execute();
	}
	
	/**
	 * Delete Request를 위한 SQL statement 생성
	 * @param request Delete Request객체
	 * @return SQL 구문
	 */
	public String getSQL(ReqDelete request){
		StringBuilder sql = new StringBuilder(2048);
		sql.append(" delete from ").append(request.getTargetName());
		// With no clause the statement has no where condition and deletes every row of the target.
		if(request.getClause() != null){
			sql.append(" where ");
			sql.append(getVendorClause(request.getClause()));
		}
		sql.append(";");
		return sql.toString();
	}
	
	/**
	 * Request절의 Geometry column의 Vendor Wrapper function에 적용 
	 * @param source ST_에서 정의된 Geometry column
	 * @return Vendor 절
	 */
	protected abstract String getVendorClause(String source);
	
	// 선언되지 않은 checked 예외를 그대로 전달
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so the compiler accepts the checked
		// throwable; the return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
}
