/*
 * A delete request item of type 5, with only the fields Request holds.
 */
package calnovan.io;

public class ReqDelete extends Request {

	ReqDelete(String name, String nodeName) {
		super(name, nodeName);
	}

	@Override
	public int getType() { return 5; }
}
