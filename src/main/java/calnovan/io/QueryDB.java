package calnovan.io;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A PreparedStatement on a pooled connection. SQLExceptions pass through undeclared.
 */
public class QueryDB {
	protected Connection connection;
	protected PreparedStatement statement;
	/**
	 * Running total over every execute, kept across setQuery.
	 */
	private int updateCount = 0;

	public QueryDB(Connection connection) {
		this.connection = connection;
	}

	public QueryDB(Connection connection, String sql) {
		this(connection);
		setQuery(sql);
	}

	/**
	 * Prepares sql in place of the statement before; the update count goes on adding up.
	 */
	public void setQuery(String sql) {
		// The old statement is closed first, so switching the sql leaves none open.
		closeStatement();
		call(() -> statement = connection.prepareStatement(sql));
	}

	public void setAutoCommit(boolean autoCommit) { call(() -> connection.setAutoCommit(autoCommit)); }
	public void setString(int index, String v) { call(() -> statement.setString(index, v)); }
	public void setByte(int index, byte v) { call(() -> statement.setByte(index, v)); }
	public void setShort(int index, short v) { call(() -> statement.setShort(index, v)); }
	public void setInt(int index, int v) { call(() -> statement.setInt(index, v)); }
	public void setLong(int index, long v) { call(() -> statement.setLong(index, v)); }
	public void setFloat(int index, float v) { call(() -> statement.setFloat(index, v)); }
	public void setDouble(int index, double v) { call(() -> statement.setDouble(index, v)); }
	public void setBytes(int index, byte[] v) { call(() -> statement.setBytes(index, v)); }
	public void setObject(int index, Object v, int sqlType) { call(() -> statement.setObject(index, v, sqlType)); }

	/**
	 * Runs the statement and adds its update count to the total.
	 */
	public void execute() {
		call(() -> {
			// A result set adds nothing, and an update count of -1 adds 0 rather than lowering the
			// total.
			if(!statement.execute()) updateCount += Math.max(0, statement.getUpdateCount());
		});
	}

	public void commit() { call(() -> connection.commit()); }
	public void rollback() { call(() -> connection.rollback()); }

	/**
	 * @return the rows changed by every execute so far
	 */
	public int getUpdateCount() {
		return updateCount;
	}

	public PreparedStatement getStatement() {
		return statement;
	}

	/**
	 * Closes the statement; the connection stays open for its pool.
	 */
	public void cleanUp() {
		closeStatement();
	}

	private void closeStatement() {
		// Close errors are ignored, and statement becomes null either way, so a second close does
		// nothing.
		if(statement != null) try{ statement.close(); }catch(SQLException e){}
		statement = null;
	}

	protected interface SQLCall<T> {
		T run() throws SQLException;
	}

	protected interface SQLRun {
		void run() throws SQLException;
	}

	protected static void call(SQLRun run) {
		// Adapts a void call to the value form, which then returns null.
		call(() -> { run.run(); return null; });
	}

	protected static <T> T call(SQLCall<T> call) {
		try{
			return call.run();
		}catch(SQLException e){
			// The SQLException itself is rethrown, unwrapped, though no method declares it; javac
			// rejects a catch of SQLException around these calls, so callers must catch Exception
			// or Throwable.
			throw QueryDB.<RuntimeException>sneakyThrow(e);
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler sees no checked
		// exception; the erased cast throws the original.
		throw (T) thrown;
	}
}
