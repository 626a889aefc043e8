package calnovan.io;

import java.sql.Connection;

/**
 * The statement of a update request.
 */
public class UpdateDB extends QueryDB {

	public UpdateDB(Connection connection, String sql) {
		super(connection, sql);
	}
}
