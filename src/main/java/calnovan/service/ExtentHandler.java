package calnovan.service;

import calnovan.geom.Envelope;
import calnovan.io.DataOutput;
import calnovan.io.QueryDB;
import calnovan.io.ReqExtent;
import calnovan.io.Request;
import calnovan.io.SelectDB;
import calnovan.io.XColumn;
import calnovan.utils.ExBufferManager;
import calnovan.utils.ExByteBuffer;
import calnovan.utils.IOUtil;
import calnovan.utils.StrUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;

/**
 * MBR안에 있는 feature를 추출 하여 제공<br>
 * MBR은 좌하/우상의 XY값으로 표현<br>
 * <br>
 * <br>
 * ExtentHandler
 */
public abstract class ExtentHandler extends SQLHandler {
	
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
			// 1: extent 요청 타입
			if((parse == null) || (parse.getType() != 1)) throw new ServiceException("Invalid Request Packet Type!."+"I'm Extent Type");
			check();
			long workStart = System.currentTimeMillis();
			ReqExtent req = (ReqExtent)parse;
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
			SelectDB query = null;
			DBConnection db = null;
			ExByteBuffer buffer = null;
			try{
				db = manager.getConnection(nodeName);
				Connection conn = db.connection();
				buffer = ExBufferManager.getManager().getByteBuffer();
				query = new SelectDB(conn, sql);
				// JDBC drivers such as PostgreSQL's honour the fetch size and stream rows in
				// batches only while autocommit is off.
				query.setAutoCommit(false);			
				query.getStatement().setFetchSize(FETCH_SIZE);			
				extent(query, req);
				if(out != null){
					long queryTime = System.currentTimeMillis() - workStart;
					long writeTime = System.currentTimeMillis();
					out.writeHeader((byte)50);
					long writeBytes = 0;
					int numColumns = req.getNumColumn();
					while(query.next()){
						for(int i = 0; i < numColumns; i++){
							XColumn column = req.getColumn(i);
							// Clears the scratch buffer for every column so bytes from the
							// previous column are not written again.
							buffer.clear();
							writeResult(i+1, column.getType(), out.getGMXScale(), out, buffer, query);
						}
						// writeBytes adds up the byte counts returned by writeRecord and flush for
						// the log.
						writeBytes += out.writeRecord();
					}
					out.writeTailer();
					writeBytes += out.flush();
					writeTime = System.currentTimeMillis() - writeTime;
					if(log != null) log.setWorkTime(queryTime, writeTime, writeBytes);
				}
			}catch(Exception e){
				String stackTrace = IOUtil.getStackTrace(e);
				throw new ServiceException(stackTrace);
			}finally{
				// Autocommit is restored before the connection goes back to the pool, since this
				// read neither commits nor rolls back. Errors are ignored so that the release
				// still happens.
				if(query != null) try{ query.setAutoCommit(true); }catch(Exception z){}
				manager.freeConnection(db, nodeName);
				// Also runs when buffer was never taken, so buffer may be null here.
				ExBufferManager.getManager().putByteBuffer(buffer);
				clear(query);
			}
		}catch(Throwable t){
			throw rethrow(t);
		}
	}
		
	/**
	 * PreparedStatment에 MBR 값과 제외 Key 값 SETTING<br>
	 * MBR안에 속한 geometry를 select해 냄<br>
	 * @param query PreparedStatment객체 
	 * @param req Layer범위를 갖는 MBR Request객체
	 */
	protected void extent(QueryDB query, ReqExtent req){
		// With a disjoint envelope the same bound and CRS fill both parameters 1-2 and 3-4.
		// Excluded keys are bound after them: for keys "a, b", they go to 3 and 4 without a
		// disjoint envelope and to 5 and 6 with one.
		String bound = bound2Polygon(req.getMinX(), req.getMinY(), req.getMaxX(), req.getMaxY());
		query.setString(1, bound);
		// The CRS must be an integer string, or parseInt throws NumberFormatException.
		query.setInt(2, Integer.parseInt(req.getCRS()));
		int index = 3;
		if((req.getDisjoint() != null) && !req.getDisjoint().isNull()){
			query.setString(3, bound);
			query.setInt(4, Integer.parseInt(req.getCRS()));
			index = 5;
		}
		// 제외 Key 값은 하나씩 파라미터로 바인딩한다. (타입은 DBMS가 Key column에 맞춘다)
		if(!StrUtil.isEmpty(req.getExceptedKey())){
			// Keys are split on commas and trimmed; "a,,b" also binds an empty string. The number
			// of keys must match the placeholders written by getExtentClause.
			for(String key : req.getExceptedKey().split(",")) query.setObject(index++, key.trim(), Types.OTHER);
		}
		query.execute();
	}
	
	/**
	 * MBR Request를 위한 SQL statement 생성
	 * @param request MBR Request객체
	 * @return SQL 구문
	 */
	protected String getSQL(ReqExtent request){
		StringBuilder sql = new StringBuilder(4096);
		sql.append("select ");
		ArrayList<XColumn> columns = request.getColumns();
		int numSelects = columns.size();
		// Without a geometry column these defaults are used; with several, the last geometry
		// column sets alias and prefix.
		String alias   = "_geometry"; String prefix = "";
		for(int i = 0; i < numSelects; i++){
			if(i > 0) sql.append(",");
			XColumn column = columns.get(i);
			if(column.isGeom()){
				// A prefix "t" becomes "t." and is put in front of the primary key column name.
				prefix = column.getPrefix(); prefix = ((prefix != null) ? prefix + "." : "");
				alias  = column.getName();
				sql.append(getWKBColumn(column));
			}else{ sql.append(column.getName()); }	
		}
		sql.append(" from ").append(request.getTargetName());
		getExtentClause(sql, alias, prefix+request.getPkey(), request.getExceptedKey(), request.getDisjoint());
		// The extra clause is joined with " and ", so it relies on getExtentClause having already
		// opened a where condition.
		if(request.getClause() != null) sql.append(" and ").append(request.getClause());
		sql.append(";");
		return sql.toString();
	}
	
	/**
	 * Geometry column의 Vendor Wrapper function에 적용 
	 * @param column select절의 Geometry column
	 * @return Vendor Wrapper가 적용된 column
	 */
	protected abstract String getWKBColumn(XColumn column);
	
	/**
	 * MBR안에 속하는 geometry를 위한 SQL where절을 sql에 추가<br>
	 * MBR intersect geometry 식과 geometry에 대한 Primary Key column과 Except Key값<br>
	 * 그리고 하나의 feature내에 region으로 분산된 geometry가 있을때를 위한 MBR disjoint geometry식<br>
	 * @param sql          sql구문 StringBuilder
	 * @param GEOMETRY_RDB geometry column명
	 * @param PKEY         geometry table의 primary key column명(prefix 포함)
	 * @param exceptedKey  exclude feature primary key값
	 * @param disjoint     disjoint MBR
	 */
	protected abstract void getExtentClause(StringBuilder sql, String GEOMETRY_RDB, String PKEY, String exceptedKey, Envelope disjoint);
	
	// 선언되지 않은 checked 예외를 그대로 전달
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
