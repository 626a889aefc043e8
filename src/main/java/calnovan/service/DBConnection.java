/*
 * Pairs a JDBC connection with the time it was last given back, so the pool can tell how long it
 * has sat idle.
 */
package calnovan.service;

import java.sql.Connection;

/**
 * A pooled JDBC connection.
 */
public class DBConnection {
	private final Connection connection;
	/**
	 * Starts at creation time, so a new connection counts as just freed.
	 */
	private long freedAt = System.currentTimeMillis();

	DBConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection connection() {
		return connection;
	}

	void touch() {
		freedAt = System.currentTimeMillis();
	}

	long idleTime() {
		return System.currentTimeMillis() - freedAt;
	}
}
