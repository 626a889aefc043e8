package calnovan.service.pgsql;

import calnovan.geom.Envelope;
import calnovan.io.XColumn;
import calnovan.service.ExtentHandler;
import calnovan.utils.StrUtil;

/**
 * PostgreSQL 용 Extent 요청에 대한 DBMS 벤더 종속적인 부분을 처리한다.
 */
public class PgSQLExtent extends ExtentHandler {

	/**
	 * SQL 처리후 ResultSet으로 부터 실제 Geometry 제공 칼럼 지정<br>
	 * PostGIS의 경우 ST_AsBinary(geom_column) 함수를 적용하여 ResultSetSet으로 부터 추출된 Geometry를 WKB 형태로 변환시켜야 한다.
	 */
	protected String getWKBColumn(XColumn col) {
		StringBuilder sb = new StringBuilder(50);
		// Example: column geom gives ST_AsBinary(geom), so rows carry WKB bytes.
		sb.append("ST_AsBinary(").append(col.getName()).append(")");
		return sb.toString();
	}
	
	/**
	 * 질의문에서 Where 절에 대해서만 벤터별 로직을 처리한다.
	 */
	protected void getExtentClause(StringBuilder sql, String gname, String pkey, String excepts, Envelope ex){
		// 요청 범위가 다음의 6가지 공간 관계를 만족할 경우 객체의 정보를 추출한다.
		// 1. 요청 범위와 객체가 서로 교차한다.(단, 한번만 검색되어야 한다.)
		// 2. 요청 범위와 객체 둘레가 서로 교차한다.(위와 동일)
		// 3. 객체가 요청 범위를 포함한다.(단, 한번만 검색되어야 한다. 위와 동일)
		// 4. 요청 범위가 객체를 포함한다.
		// 5. 요청 범위 내로 조사 대상 객체가 접촉한다.(Touch)
		// 6. 객체와 요청 범위가 서로 중첩된다.(Overlap)		
		sql.append(" where ST_Intersects(");
		sql.append(gname).append(", ");
		// Two placeholders are bound in order: the request range as WKT, then its SRID.
		PgSQL.geomFromText(sql,"?", "?");
		sql.append(")");
		// Geometry가 요청범위를 100% 포함하는 경우는 제외한다.		
		if(ex != null && !ex.isNull()){
			sql.append(" and not ST_Contains(");
			sql.append(gname).append(", ");
			PgSQL.geomFromText(sql,"?", "?");
			sql.append(")");
		}
		
		// 이미 검색된 정보는 제거한다.
		if (!StrUtil.isEmpty(excepts)){
			sql.append(" and ").append(pkey);
			// Each comma-separated key becomes one placeholder, e.g. "12,15,20" gives not
			// in(?,?,?). The keys are then bound as values.
			sql.append(" not in(").append(excepts.replaceAll("[^,]+", "?")).append(")");
		}
	
	}	
}
