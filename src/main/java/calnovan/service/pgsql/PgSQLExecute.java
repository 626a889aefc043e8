package calnovan.service.pgsql;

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

/**
 * PostgreSQL 지원 기본적인 공간 테이블을 관리하기 위한 DDL 처리기
 */
public class PgSQLExecute extends ExecuteHandler implements DDLHandler {

	/**
	 * 지정된 논리적인 테이블 정보에 대응하기 위한 물리적인 공간테이블을 생성한다.<br>
	 * (PostgreSQL PostGIS Spatial Table)
	 */	
	@Override
	public void createTable(String nodeName, String target, ColumnDef[] cols, String srid) {
		StringBuilder sql = new StringBuilder(4096);
		sql.append("CREATE TABLE ").append(target).append("(");
		

		// 테이블을 구성하는 컬럼 정보를 쿼리문으로 생성한다.
		ColumnDef geomCol = null;
		int len = cols.length;
		for (int i = 0; i < len; i++){
			// Only the last geometry column seen is kept. Geometry columns are left out of CREATE
			// TABLE and added afterwards through AddGeometryColumn.
			if(TypeDef.isGeomType(cols[i].getType())){
				geomCol = cols[i];
			}
			else if(cols[i].getType() == TypeDef.SERIAL){
				// 일련번호 타입 컬럼은 기본키로 생성한다.
				sql.append(cols[i].getName());
				sql.append(" SERIAL PRIMARY KEY, ");	
			}
			else{
				sql.append(cols[i].sql()).append(", ");
			}
		}
		
		// 맨 마지막 불필요한 Comma(,) 제거 (Geometry 컬럼만 있으면 Comma가 없다)
		int comma = sql.lastIndexOf(", ");
		// The last ", " is the separator after the final column, so deleting from there leaves
		// e.g. "CREATE TABLE t(a int, b text" before ")" is added.
		if(comma >= 0) sql.delete(comma, sql.length());
		sql.append(");");
		
		// 현재 생성된 쿼리를 근거로 Statement 실행자를 생성한다.
		ReqExecute request = new ReqExecute(nodeName);
		request.setSQL(sql.toString());
		
		// 생성된 질의문으로 테이블을 생성한다.
		try{
			perform(request, null, null);
		}
		catch(Exception e){
			throw new ServiceException("Create Table Error : "+sql.toString());
		}
		
		// 만일 테이블 생성시 생성된 칼럼들에 Geometry 속성을 갖는 필드가 존재한다면,...
		// PostGIS 확장 함수를 이용하여 Spatial 속성을 부여한다.
		if(geomCol != null){
			// The table must exist before AddGeometryColumn can attach the column, so this second
			// statement runs only after the first succeeds. It reuses the same builder and
			// request.
			sql.setLength(0);
			sql.append("SELECT AddGeometryColumn(");
			sql.append("'").append(target).append("',");
			sql.append("'").append(geomCol.getName()).append("',");
			// For target roads, column geom and srid 4326 this yields SELECT
			// AddGeometryColumn('roads','geom',4326,'<TypeDef name>',2); the final 2 is the
			// coordinate dimension.
			sql.append(srid).append(",");
			sql.append("'").append(TypeDef.asString(geomCol.getType()));
			sql.append("',2);");					
			
			// 실행..
			request.setSQL(sql.toString());
			try{
				perform(request, null, null);
			}
			catch(Exception e){
				throw new ServiceException("Create SpatialTable Error : "+sql.toString());
			}
		}
	}

	/**
	 * PostgreSQL PostGIS 확장 기능 지원 테이블 삭제
	 */
	public void dropTable(String nodeName, String target) {
		// The PostGIS function drops the whole table, not just its geometry column.
		StringBuilder sql = new StringBuilder("SELECT DropGeometryTable ('");
		sql.append(target).append("');");
		
		// 현재 생성된 쿼리를 근거로 Statement 실행자를 생성한다.
		ReqExecute request = new ReqExecute(nodeName);
		request.setSQL(sql.toString());
		
		// 생성된 질의문으로 테이블을 삭제한다.
		try{
		perform(request, null, null);
		}
		catch(Exception e){
			throw new ServiceException("Drop Table Error : "+sql.toString());
		}
	}
	
	public void createSpatialIndex(String nodeName, String target, String geomName) {
		StringBuilder sql = new StringBuilder(100);
		// The index name is the lower-cased target plus _gidx, e.g. Roads gives roads_gidx.
		// dropSpatialIndex derives the same name, so both must change together.
		sql.append("CREATE INDEX ").append(target.toLowerCase()).append("_gidx ");
		sql.append("ON ").append(target).append(" USING GIST(").append(geomName).append(");");
		
		// 실행자 생성
		ReqExecute request = new ReqExecute(nodeName);
		request.setSQL(sql.toString());
		
		// 인덱스 생성
		try{
			perform(request, null, null);
		}
		catch(Exception e){
			throw new ServiceException("Create Index Error : "+sql.toString());
		}
	}

	public void dropSpatialIndex(String nodeName, String target) {
		// IF EXISTS lets dropping an index that was never created succeed instead of failing.
		StringBuilder sql = new StringBuilder("DROP INDEX IF EXISTS ");
		sql.append(target.toLowerCase()).append("_gidx;");
		
		// 실행자 생성
		ReqExecute request = new ReqExecute(nodeName);
		request.setSQL(sql.toString());
		
		//인덱스 삭제
		try{
			perform(request, null, null);
		}
		catch(Exception e){
			throw new ServiceException("Drop Index Error : "+sql.toString());
		}
	}

	/**
	 * PostgreSQL pg_tables 시스템 쿼리용 테이블을 통해 테이블의 존재 여부를 확인한다.
	 */
	public boolean isExist(String nodeName, String target) {
		DBPoolManager manager = DBPoolManager.getManager();
		
		String sql = "SELECT count(tablename) FROM pg_tables WHERE tablename=? and tableowner=?";
		// A table only counts as existing if it belongs to the pool's owner. The tablename is
		// compared exactly as given.
		String owner = manager.getPool(nodeName).getOwner();
		
		DBConnection conn =null;
		SelectDB db = null;
		boolean exist = false;
		try {
			Connection real = (conn = manager.getConnection(nodeName)).connection();
			db = new SelectDB(real, sql);
			
			// 테이블명과 소유자명으로 검색한다.
			db.setString(1, target);
			db.setString(2, owner);
			
			db.execute();
			// count() always returns exactly one row, so the result of next() needs no check.
			db.next();
			if(db.getInt(1) > 0){
				exist = true;
			}
		}
		catch (Exception e) {
			throw new ServiceException(IOUtil.getStackTrace(e));
		}
		finally {
			// The connection goes back to the pool on every path, including failure.
			manager.freeConnection(conn, nodeName);
			clear(db);
		}
		
		return exist;
		
	}

}
