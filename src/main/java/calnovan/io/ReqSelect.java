/*
 * A select request item of type 2, with only Request's fields.
 */
package calnovan.io;

public class ReqSelect extends Request {

	ReqSelect(String name, String nodeName) {
		super(name, nodeName);
	}

	@Override
	public int getType() { return 2; }
}
