/*
 * Holds the settings of one connection pool. They are filled through setters and read by DBPool.
 * Connection properties such as user and password go into one Properties object, and DBPool's
 * getOwner reads the user from it.
 */
package calnovan.service;

import java.util.Properties;

/**
 * Settings of one JDBCNode's connection pool. Timeouts are in milliseconds.
 */
public class DBPoolProp {
	private String name;
	private String driver;
	private String url;
	/**
	 * Passed whole to DriverManager.getConnection along with the url.
	 */
	private Properties properties = new Properties();
	/**
	 * When null or empty, no connection is ever checked.
	 */
	private String checkQuery;
	/**
	 * Connections opened as the pool is built; any one failing to connect fails the pool.
	 */
	private int minCapacity;
	/**
	 * Upper bound on open connections, idle and lent together.
	 */
	private int maxCapacity;
	/**
	 * The total time getConnection may wait. When the pool is full, zero or less fails at once.
	 */
	private int waitTimeout;
	/**
	 * An idle connection older than this is checked with CheckQuery before it is lent again.
	 */
	private int checkTimeout;
	private String loggerName;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDriver() { return driver; }
	public void setDriver(String driver) { this.driver = driver; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public Properties getProperties() { return properties; }

	/**
	 * A null value leaves the property out.
	 */
	public void setProperty(String key, String value) {
		// Properties rejects null values with a NullPointerException, so a missing setting is
		// skipped here.
		if(value != null) properties.setProperty(key, value);
	}

	public String getCheckQuery() { return checkQuery; }
	public void setCheckQuery(String checkQuery) { this.checkQuery = checkQuery; }
	public int getMinCapacity() { return minCapacity; }
	public void setMinCapacity(int minCapacity) { this.minCapacity = minCapacity; }
	public int getMaxCapacity() { return maxCapacity; }
	public void setMaxCapacity(int maxCapacity) { this.maxCapacity = maxCapacity; }
	public int getWaitTimeout() { return waitTimeout; }
	public void setWaitTimeout(int waitTimeout) { this.waitTimeout = waitTimeout; }
	public int getCheckTimeout() { return checkTimeout; }
	public void setCheckTimeout(int checkTimeout) { this.checkTimeout = checkTimeout; }
	public String getLoggerName() { return loggerName; }
	public void setLoggerName(String loggerName) { this.loggerName = loggerName; }

	/**
	 * Every setting but the password.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("JDBCNode[name=").append(name).append(", driver=").append(driver);
		// Only the user is taken from the properties, which keeps a password out of this text.
		sb.append(", url=").append(url).append(", user=").append(properties.getProperty("user"));
		sb.append(", checkQuery=").append(checkQuery).append(", capacity=").append(minCapacity);
		sb.append("..").append(maxCapacity).append(", waitTimeout=").append(waitTimeout);
		sb.append(", checkTimeout=").append(checkTimeout).append(", logger=").append(loggerName).append("]");
		return sb.toString();
	}
}
