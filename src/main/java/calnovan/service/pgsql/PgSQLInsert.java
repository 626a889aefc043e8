package calnovan.service.pgsql;

import calnovan.service.InsertHandler;

/**
 * PostgreSQL DBMS에 특화된 Insert Function 구현
 */
public class PgSQLInsert extends InsertHandler {

	/**
	 * Geometry 데이터를 WKT 형식에서 PostGIS 특화된 Geometry SQL 함수로 전환
	 */
	protected void geomFromText(StringBuilder sb, String wkt, String srid) {
		// Insert and Update both delegate to PgSQL, so they produce identical geometry SQL.
		PgSQL.geomFromText(sb, wkt, srid);		
	}

	/**
	 * Geometry 데이터를 WKB(Hex String Data) 형식에서 PostGIS 특화된 Geomget SQL 함수로 전환
	 */
	protected void geomFromWKB(StringBuilder sb, String wkb, String srid) {
		PgSQL.geomFromWKB(sb, wkb, srid);	
	}
	

}
