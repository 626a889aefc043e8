package calnovan.io;

import java.util.ArrayList;

/**
 * Records to insert, each with a value a column.
 */
public class ReqInsert extends Request {
	/**
	 * One String[] for each Record, in the order of its Value children; the lengths may differ
	 * between records.
	 */
	ArrayList<String[]> records = new ArrayList<String[]>();

	ReqInsert(String name, String nodeName) {
		super(name, nodeName);
	}

	@Override
	public int getType() { return 4; }

	public int getNumRecord() { return records.size(); }
	public String[] getRecord(int i) { return records.get(i); }
}
