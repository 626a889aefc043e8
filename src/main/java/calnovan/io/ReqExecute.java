/*
 * Holds the SQL text of an Execute item, type 7. Its name is always Execute, whatever node it runs
 * on.
 */
package calnovan.io;

/**
 * One SQL statement, run and committed.
 */
public class ReqExecute extends Request {
	/**
	 * Set by the parser from the element's trimmed text.
	 */
	private String sql;

	public ReqExecute(String nodeName) {
		super("Execute", nodeName);
	}

	@Override
	public int getType() { return 7; }

	public String getSQL() { return sql; }
	public void setSQL(String sql) { this.sql = sql; }
}
