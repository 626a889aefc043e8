package calnovan.service.pgsql;

import calnovan.io.ReqExtent;
import calnovan.io.XColumn;
import calnovan.utils.StrUtil;

import java.util.ArrayList;

/**
 * PostgreSQL을 위한 클리핑 연산 버전의 Extent Handler
 */
public class PgSQLExtentClip extends PgSQLExtent {

	/**
	 * Geometry 교차부분을 클리핑하도록 쿼리문을 재구성 한다.
	 * @param reader 클라이언트 요청문
	 * @return 클리핑 연산이 첨가된 쿼리문
	 */
	protected String getSQL(ReqExtent reader) {
		StringBuilder sql = new StringBuilder(4096);
		sql.append("select ");
		ArrayList<XColumn> cols = reader.getColumns();
		int count = cols.size();
		String pkey = "";
		// These defaults apply when no geometry column is requested: no key prefix, and _geometry
		// as the geometry name.
		String gname = "_geometry";
		
		// 컬럼 목록을 작성한다.
		for (int i = 0; i < count; i++) {
			if (i > 0) sql.append(",");
			XColumn col = cols.get(i);
			if(col.isGeom()){
				// Geometry 타입 컬럼 정보는 클리핑 처리를 한다.
				String prefix;
				// A prefix t becomes "t.", which is later put in front of the primary key in the
				// exclusion clause.
				pkey = ((prefix = col.getPrefix()) == null)? "":(prefix+".");
				gname = col.getName();
				
				StringBuilder gsql = new StringBuilder(50);
				gsql.append("ST_AsBinary(ST_Intersection(");
				gsql.append(gname).append(",");
				
				// The request bounds are inlined as a quoted literal with the request CRS, so the
				// clipping column needs no bind parameters. Only the where clause uses
				// placeholders.
				PgSQL.geomFromText(gsql,("'"+bound2Polygon(reader.getMinX(), 
						reader.getMinY(), reader.getMaxX(), reader.getMaxY())+"'"), reader.getCRS());
				gsql.append("))");

				sql.append(gsql.toString());
			}
			else{
				sql.append(col.getName());
			}		
		}		
		sql.append(" from ").append( reader.getTargetName());
		pkey = pkey + reader.getPkey();
		
		// 제외 ID 리스트
		String excepted = reader.getExceptedKey();
		
		// 조건절 설정
		sql.append(" where ST_IsValid(").append(gname).append(") and ");
		sql.append("ST_Intersects(");
		sql.append(gname).append(", ");
		PgSQL.geomFromText(sql,"?", "?");
		sql.append(")");
		
		// 이미 검색된 정보는 제거한다.
		if (!StrUtil.isEmpty(excepted)){
			sql.append(" and ").append(pkey);
			// This uses the same one-placeholder-per-key scheme as PgSQLExtent, placed after the
			// two ST_Intersects placeholders.
			sql.append(" not in(").append(excepted.replaceAll("[^,]+", "?")).append(")");
		}
		// 만일 추가적인 Where 절이 존재한다면...
		// 클라이언트가 요청한 조건절을 추가한다.
		if(reader.getClause() != null){
			// The client clause is appended last, after all generated placeholders.
			sql.append(" and ").append(reader.getClause());
		}
		sql.append(";");
		return sql.toString();
		
	}

}
