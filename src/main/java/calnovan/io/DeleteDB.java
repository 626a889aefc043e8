package calnovan.io;

import java.sql.Connection;

/**
 * The statement of a delete request.
 */
public class DeleteDB extends QueryDB {

	/**
	 * The sql is prepared here; a prepare failure comes out as an undeclared SQLException.
	 */
	public DeleteDB(Connection connection, String sql) {
		super(connection, sql);
	}
}
