package calnovan.service.pgsql;

/**
 * PostgreSQL 자체 Spatial Function 사용을 위한 구현체
 */
public class PgSQL {
	
	/**
	 * Text 값으로 변환된 Geometry로부터 Geometry 객체를 생성한다.
	 * @param sb        SQL 질의문을 작성할 StringBuilder
	 * @param wkt       Geometry WKT 표현
	 * @param srid      공간참조ID
	 */
	public static void geomFromText(StringBuilder sb, String wkt, String srid) {
		sb.append("ST_GeomFromText(");
		// wkt and srid are appended verbatim, so callers pass either quoted literals or "?"
		// placeholders, as the extent handlers do.
		sb.append(wkt).append(",").append(srid).append(")");
	}
	
	/**
	 * WKB 값으로 변환된 Geometry로부터 Geometry 객체를 생성한다. (Hex. Binary)
	 * @param sb        SQL 질의문을 작성할 StringBuilder
	 * @param wkb       Geometry WKB Hex. Binary
	 * @param srid      공간참조ID
	 */
	public static void geomFromWKB(StringBuilder sb, String wkb, String srid) {
		sb.append("ST_GeomFromWKB(");
		// The hex WKB text is appended as given; any quoting is left to the caller.
		sb.append(wkb).append(",").append(srid).append(")");
	}
}
