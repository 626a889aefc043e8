package calnovan.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Loggers by name.
 */
public class LogManager {
	/**
	 * A single instance, made eagerly when the class loads.
	 */
	private static final LogManager manager = new LogManager();
	private final Map<String, Logger> loggers = new HashMap<String, Logger>();

	public static LogManager getManager() {
		return manager;
	}

	/**
	 * A logger added again under a name replaces the one before, which is closed.
	 */
	public synchronized void addLogger(String name, Logger logger) {
		Logger old = loggers.put(name, logger);
		if(old != null) old.close();
	}

	public synchronized Logger getLogger(String name) {
		return loggers.get(name);
	}

	/**
	 * Closes and forgets every logger.
	 */
	public synchronized void destroy() {
		// Each logger is closed before the map is cleared, so afterwards getLogger gives null for
		// every name.
		for(Logger logger : loggers.values()){
			logger.close();
		}
		loggers.clear();
	}
}
