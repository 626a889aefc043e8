package calnovan.service;

import calnovan.geom.TypeDef;
import calnovan.io.DataOutput;
import calnovan.io.InsertDB;
import calnovan.io.QueryDB;
import calnovan.io.ReqInsert;
import calnovan.io.Request;
import calnovan.io.XColumn;
import calnovan.utils.IOUtil;

import java.sql.Connection;

/**
 * Insert통한 Table Data 입력을 수행<br>
 * <br>
 * <br>
 * InsertHandler
 */
public abstract class InsertHandler extends SQLHandler {
	
	/**
	 * 하나의 Request객체 item 요청에 대해 작업수행
	 * @param parse Request객체의 item
	 * @param out 결과 출력 객체
	 * @param log 로그 세션
	 */	
	@Override
	public void perform(Request parse, DataOutput out, LogSession log) {
		// Any Throwable is passed on unchanged through rethrow, so perform needs no throws clause.
		try{
			// 4: insert 요청 타입
			if((parse == null) || (parse.getType() != 4)) throw new ServiceException("Invalid Request Packet Type!."+"I'm Insert Type");
			check();
			long workStart = System.currentTimeMillis();
			ReqInsert req = (ReqInsert)parse;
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
			DBConnection db = null;
			InsertDB updator = null;
			try{
				db = manager.getConnection(nodeName);
				Connection conn = db.connection();
				updator = new InsertDB(conn, sql);
				// Autocommit is off so all records are committed together, or none if any execute
				// fails and the catch rolls back.
				updator.setAutoCommit(false);
				insert(updator, req);
				updator.commit();
				if(out != null){
					long queryTime = System.currentTimeMillis() - workStart;
					long writeTime = System.currentTimeMillis();
					String result = "Insert Count= "+updator.getUpdateCount();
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
	 * 하나의 QueryDB객체에 대해 Insert 수행
	 * @param updator QueryDB객체
	 * @param req Insert요청객체 
	 */
	public void insert(QueryDB updator, ReqInsert req){
		int numRecords = req.getNumRecord();
		for(int i = 0; i < numRecords; i++){
			String[] datas = req.getRecord(i);
			// Values are matched to columns by position and bound from index 1; the loop length
			// comes from the record itself, not the column list.
			for(int j = 0; j < datas.length; j++){
				ensureQuery(updator, req.getColumn(j).getType(), datas[j], j+1);
			}
			// Executes once per record, reusing the same statement with newly bound values.
			updator.execute();
		}
	}
	
	/**
	 * Insert Request를 위한 SQL statement 생성
	 * @param req Insert Request객체
	 * @return SQL 구문
	 */
	public String getSQL(ReqInsert req){
		StringBuilder columns = new StringBuilder(100);
		StringBuilder values  = new StringBuilder(100);
		boolean first = true;
		for(XColumn column: req.getColumns()){
			// Example: columns id and geom (WKT) give "(id,geom)" and "values (?," followed by the
			// vendor wrapper around "?".
			if(!first){
				columns.append(",");
				values.append(",");
			}else{ first = false; }
			columns.append(column.getName());
			// WKT and WKB values are wrapped around their placeholder by the vendor function,
			// using the request's CRS as the srid; all other types bind a plain "?".
			if(column.getType() == TypeDef.WKT){
				geomFromText(values, "?", req.getCRS());
			}else if(column.getType() == TypeDef.WKB){
				geomFromWKB(values, "?", req.getCRS());
			}else{	
				values.append("?");
			}
		}
		StringBuilder sql = new StringBuilder(8192);
		sql.append(" insert into ").append(req.getTargetName());
		sql.append(" (").append(columns.toString()).append(") values (");
		sql.append(values.toString()).append(");");
		return sql.toString();
	}
	
	/**
	 * Insert 식에 적용하는 WKT에 대한 Geometry 구조 생성 function
	 * @param sb Insert 식(values)에 해당하는 StringBuilder객체
	 * @param value geometry column값
	 * @param srid geometry column값의 srid
	 */
	protected abstract void geomFromText(StringBuilder sb, String value, String srid);
	
	/**
	 * Insert 식에 적용하는 WKB에 대한 Geometry 구조 생성 function
	 * @param sb Insert 식(values)에 해당하는 StringBuilder객체
	 * @param value geometry column값
	 * @param srid geometry column값의 srid
	 */
	protected abstract void geomFromWKB(StringBuilder sb, String value, String srid);
	
	// 선언되지 않은 checked 예외를 그대로 전달
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so the compiler accepts the checked
		// throwable.
		throw (T) thrown;
	}
}
