/*
 * Renders a throwable's stack trace as a string, and closes a Closeable while swallowing any
 * exception its close() throws.
 */
package calnovan.utils;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;

public class IOUtil {

	public static String getStackTrace(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out, true));
		return out.toString();
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void close(Closeable c) {
		if(c == null) return;
		try{ c.close(); }catch(Exception e){}
	}
}
