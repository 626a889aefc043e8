/*
 * Runs a prepared query and reads its rows through QueryDB's call wrapper, so every SQLException
 * passes out unchecked. Callers set parameters, call execute, step through rows with next, and
 * read columns by 1-based index. cleanUp closes the result set before the statement.
 */
package calnovan.io;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * A query and its result rows; columns count from 1.
 */
public class SelectDB extends QueryDB {
	private ResultSet resultSet;

	public SelectDB(Connection connection, String sql) {
		super(connection, sql);
	}

	/**
	 * Runs the query; next() then steps through its rows.
	 */
	@Override
	public void execute() {
		// Overrides QueryDB.execute, so a select never adds to the update count.
		call(() -> resultSet = statement.executeQuery());
	}

	public boolean next() { return call(() -> resultSet.next()); }
	public byte getByte(int col) { return call(() -> resultSet.getByte(col)); }
	public short getShort(int col) { return call(() -> resultSet.getShort(col)); }
	public int getInt(int col) { return call(() -> resultSet.getInt(col)); }
	public long getLong(int col) { return call(() -> resultSet.getLong(col)); }
	public float getFloat(int col) { return call(() -> resultSet.getFloat(col)); }
	public double getDouble(int col) { return call(() -> resultSet.getDouble(col)); }
	public String getString(int col) { return call(() -> resultSet.getString(col)); }
	public byte[] getBytes(int col) { return call(() -> resultSet.getBytes(col)); }

	/**
	 * @return the geometry column's WKB bytes
	 */
	public byte[] getWKB(int col) { return getBytes(col); }

	/**
	 * Metadata comes from the current result set, so these calls need execute to have run first.
	 */
	public String getColumnName(int col) { return call(() -> resultSet.getMetaData().getColumnName(col)); }
	public int getColumnType(int col) { return call(() -> resultSet.getMetaData().getColumnType(col)); }
	public int getColumnScale(int col) { return call(() -> resultSet.getMetaData().getScale(col)); }
	public String getColumnTypeName(int col) { return call(() -> resultSet.getMetaData().getColumnTypeName(col)); }

	@Override
	public void cleanUp() {
		// A failure while closing is ignored, so the statement below still gets closed.
		if(resultSet != null) try{ resultSet.close(); }catch(Exception e){}
		resultSet = null;
		super.cleanUp();
	}
}
