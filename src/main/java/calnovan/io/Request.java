package calnovan.io;

import java.util.ArrayList;

/**
 * One item of a request document, to be run by the handler registered under node + name.
 */
public abstract class Request {
	String name;
	String nodeName;
	/**
	 * RequestParser sets these after construction; Execute and Transaction items keep their
	 * defaults.
	 */
	String targetName;
	String clause;
	String crs;
	/**
	 * The parser assigns a list even when there are no Column or Setter children, so these are
	 * empty rather than null.
	 */
	ArrayList<XColumn> columns = new ArrayList<XColumn>();
	ArrayList<XColumn> setters = new ArrayList<XColumn>();

	Request(String name, String nodeName) {
		this.name = name;
		this.nodeName = nodeName;
	}

	/**
	 * @return 1 extent, 2 select, 3 update, 4 insert, 5 delete, 7 execute, 100 transaction
	 */
	public abstract int getType();

	/**
	 * @return the handler's name
	 */
	public String getName() { return name; }

	/**
	 * @return the JDBCNode's name
	 */
	public String getNodeName() { return nodeName; }

	public String getTargetName() { return targetName; }

	/**
	 * @return the where clause, with ? for each setter, or null
	 */
	public String getClause() { return clause; }

	public String getCRS() { return crs; }
	public ArrayList<XColumn> getColumns() { return columns; }
	public int getNumColumn() { return columns.size(); }
	public XColumn getColumn(int i) { return columns.get(i); }
	public int getNumSetter() { return setters.size(); }
	public XColumn getSetter(int i) { return setters.get(i); }
}
