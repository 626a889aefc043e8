/*
 * Groups the sub-requests of a Transaction item, type 100, in document order. The parser gives
 * each sub-request the transaction's own node.
 */
package calnovan.io;

import java.util.ArrayList;

/**
 * Update, insert and delete requests committed together.
 */
public class ReqTransaction extends Request {
	/**
	 * Each entry is a parsed item of any type the parser accepts.
	 */
	ArrayList<Request> requests = new ArrayList<Request>();

	ReqTransaction(String name, String nodeName) {
		super(name, nodeName);
	}

	@Override
	public int getType() { return 100; }

	public int getNumRequest() { return requests.size(); }
	public Request getRequest(int i) { return requests.get(i); }
}
