package calnovan.io;

import java.util.ArrayList;

/**
 * Columns to set, with their new values, on the rows that the clause picks.
 */
public class ReqUpdate extends Request {
	/**
	 * Replaced by the parser with the list built from the Value children.
	 */
	ArrayList<XColumn> values = new ArrayList<XColumn>();

	ReqUpdate(String name, String nodeName) {
		super(name, nodeName);
	}

	@Override
	public int getType() { return 3; }

	public ArrayList<XColumn> getValues() { return values; }
	public int getNumValue() { return values.size(); }
	public XColumn getValue(int i) { return values.get(i); }
}
