package calnovan.service.pgsql;

import calnovan.service.DeleteHandler;

/**
 * PostgreSQL DBMS에 특화된 Delete Function 구현
 */
public class PgSQLDelete extends DeleteHandler {

	/**
	 * DBMS별 특화된 Where Clause를 적용한다.
	 */
	protected String getVendorClause(String clause) {
		// The client's where clause is used unchanged for PostgreSQL.
		return clause;
	}
	

}
