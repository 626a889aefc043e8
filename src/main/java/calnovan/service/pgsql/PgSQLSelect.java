package calnovan.service.pgsql;

import calnovan.io.DataOutput;
import calnovan.io.ReqSelect;
import calnovan.io.SelectDB;
import calnovan.service.SelectHandler;

/**
 * PostgreSQL DBMS를 위한 Select Function 구현<br>
 * 수치/문자열 데이터에 대한 별도의 처리는 하지 않는다.
 */
public class PgSQLSelect extends SelectHandler {

	@Override
	protected void writeColumnInfo(DataOutput writer, SelectDB db, int index){
		
		// #1. 원본쿼리 칼럼 정보 추출.
		String name = db.getColumnName(index);
		int type = db.getColumnType(index);
		int scale = db.getColumnScale(index);
		
		// #2. Geometry를 처리하기 위한 예외처리
		String tname = db.getColumnTypeName(index);
		// A geometry column is recognised by its type name and given type code 13 before
		// getDataType maps it for the client.
		if(tname.equalsIgnoreCase("geometry")){
			type = 13;				
		}
		
		// #3. 클라이언트 전송용 포맷으로 변환
		writer.setString(1, name);
		writer.setInt(2, getDataType(type, scale));
	}
	
	/**
	 * 해당 테이블의 전체 필드 정보를 가져오기 위한 쿼리
	 * @param reader 클라이언트 요청 정보
	 */
	protected String getLayerInfoSQL(ReqSelect reader){
		StringBuilder sql = new StringBuilder(50);
		// limit 1 fetches at most one row. Only column metadata is wanted, and that is available
		// even for an empty table.
		sql.append("select * from ").append(reader.getTargetName()).append(" limit 1;");
		return sql.toString();
	}
	
	/**
	 * 질의문에서 컬럼에 대해 벤터별 로직을 처리한다.
	 */
	protected String getVendorColumn(String column) {
		return column;
	}
	
	/**
	 * 질의문에서 Where 절에 대해 벤터별 로직을 처리한다.
	 */
	protected String getVendorClause(String clause) {
		return clause;
	}		
}
