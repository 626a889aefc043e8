/*
 * Writes each log line, stamped with the current time, to a file and optionally to standard
 * output; write and close are synchronized so lines from concurrent threads stay whole.
 */
package calnovan.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends lines to path/prefix.log, and echoes them to the console when asked.
 */
public class FileLogger extends Logger {
	private PrintWriter writer;
	private boolean console;

	public FileLogger(String path, String prefix, int level, boolean console) {
		super(level);
		this.console = console;
		try{
			File dir = new File(path);
			// A failed mkdirs is not checked here; a missing directory then surfaces as the
			// IOException below.
			dir.mkdirs();
			// The two true flags append to an existing file and flush on every println.
			writer = new PrintWriter(new FileWriter(new File(dir, prefix + ".log"), true), true);
		}catch(IOException e){
			throw new IllegalStateException("Can not open log file: " + e.getMessage());
		}
	}

	@Override
	protected synchronized void write(String levelName, String message) {
		String line = DateUtil.formatDate(DateUtil.getStrSec()) + " [" + levelName + "] " + message;
		writer.println(line);
		if(console) System.out.println(line);
	}

	@Override
	public synchronized void close() {
		writer.close();
	}
}
