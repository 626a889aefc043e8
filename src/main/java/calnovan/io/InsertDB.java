package calnovan.io;

import java.sql.Connection;

/**
 * The statement of a insert request.
 */
public class InsertDB extends QueryDB {

	/**
	 * The sql is prepared here; a prepare failure comes out as an undeclared SQLException.
	 */
	public InsertDB(Connection connection, String sql) {
		super(connection, sql);
	}
}
