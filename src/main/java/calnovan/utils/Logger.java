package calnovan.utils;

/**
 * Writes log lines at or above its level.
 */
public abstract class Logger {
	/**
	 * Higher numbers are more severe. A line is written when the logger's level is at or below the
	 * line's level.
	 */
	public static final int DEBUG = 10;
	public static final int INFO = 20;
	public static final int WARN = 30;
	public static final int ERROR = 40;

	protected int level;

	protected Logger(int level) {
		this.level = level;
	}

	public void info(String message) {
		if(level <= INFO) write("INFO", message);
	}

	/**
	 * Level name (DEBUG, INFO, WARN, ERROR) to its number; any other name gives INFO.
	 */
	public static int getLevel(String name) {
		// Case is ignored, and a null name gives INFO as well.
		if("DEBUG".equalsIgnoreCase(name)) return DEBUG;
		if("WARN".equalsIgnoreCase(name)) return WARN;
		if("ERROR".equalsIgnoreCase(name)) return ERROR;
		return INFO;
	}

	/**
	 * A null logger never logs, so callers can test this before building a message.
	 */
	public static boolean canLog(Logger logger, int level) {
		return logger != null && logger.level <= level;
	}

	protected abstract void write(String levelName, String message);

	public void close() {
	}
}
