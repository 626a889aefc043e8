/*
 * Lends and takes back the connections of one node, under the pool's monitor. getConnection first
 * reuses the most recently freed idle connection. Failing that, it opens a new one while fewer
 * than MaxCapacity are open. Otherwise it waits for free or destroy to notify it, up to one
 * deadline. opened counts every live connection, idle or lent, and open and close keep it in step.
 * After destroy, a freed connection is closed instead of kept.
 */
package calnovan.service;

import calnovan.utils.LogManager;
import calnovan.utils.Logger;
import calnovan.utils.StrUtil;

import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedList;

/**
 * The connections of one JDBCNode: MinCapacity opened at once, at most MaxCapacity, a caller waits
 * WaitTimeout for a free one. CheckQuery runs on each new connection and on one idle for longer than
 * CheckTimeout; one that fails it is replaced.
 */
public class DBPool {
	private final DBPoolProp prop;
	private final LinkedList<DBConnection> idle = new LinkedList<DBConnection>();
	private int opened = 0;
	private boolean closed = false;

	DBPool(DBPoolProp prop) {
		this.prop = prop;
		try{
			if(prop.getDriver() != null) Class.forName(prop.getDriver());
		}catch(ClassNotFoundException e){
			throw new ServiceException("JDBC driver not found: " + prop.getDriver());
		}
		// A failed connect or CheckQuery here throws out of the constructor, so no pool is made.
		for(int i = 0; i < prop.getMinCapacity(); i++){
			idle.add(open());
		}
		log("JDBCNode [" + prop.getName() + "] opened " + opened + " connections.");
	}

	/**
	 * @return the user that the node connects as
	 */
	public String getOwner() {
		return prop.getProperties().getProperty("user");
	}

	synchronized DBConnection getConnection() {
		// One deadline covers the whole call, so wake-ups do not extend it. With WaitTimeout 5000,
		// a caller woken after 3000 with nothing free waits only 2000 more.
		long deadline = System.currentTimeMillis() + prop.getWaitTimeout();
		while(!closed){
			DBConnection conn = idle.poll();
			if(conn != null){
				// CheckQuery runs only on a connection idle longer than CheckTimeout. A failed one
				// is closed, and the loop tries the next.
				if(conn.idleTime() <= prop.getCheckTimeout() || check(conn)) return conn;
				log("JDBCNode [" + prop.getName() + "] replaces a connection that failed its CheckQuery.");
				close(conn);
				continue;
			}
			// open runs while holding the monitor, so other callers wait out the connect.
			if(opened < prop.getMaxCapacity()) return open();
			long wait = deadline - System.currentTimeMillis();
			if(wait <= 0) throw new ServiceException("No free connection in JDBCNode [" + prop.getName() + "] after " + prop.getWaitTimeout() + " ms.");
			try{
				// wait gives up the monitor, so free and destroy can get in and notify.
				wait(wait);
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				throw new ServiceException("Interrupted while waiting for JDBCNode [" + prop.getName() + "].");
			}
		}
		throw new ServiceException("JDBCNode [" + prop.getName() + "] is closed.");
	}

	synchronized void free(DBConnection conn) {
		if(closed){
			close(conn);
			return;
		}
		conn.touch();
		// addFirst, together with poll from the head, reuses the most recently freed connection
		// first, while long-idle ones gather at the tail.
		idle.addFirst(conn);
		notifyAll();
	}

	synchronized void destroy() {
		closed = true;
		while(!idle.isEmpty()){
			close(idle.poll());
		}
		notifyAll();
	}

	private DBConnection open() {
		DBConnection conn;
		try{
			conn = new DBConnection(DriverManager.getConnection(prop.getUrl(), prop.getProperties()));
		}catch(Exception e){
			throw new ServiceException("JDBCNode [" + prop.getName() + "] can not connect: " + e.getMessage());
		}
		// Counted before the check, so that close's decrement balances it when the check fails.
		opened++;
		if(!check(conn)){
			close(conn);
			throw new ServiceException("JDBCNode [" + prop.getName() + "] CheckQuery failed: " + prop.getCheckQuery());
		}
		return conn;
	}

	private boolean check(DBConnection conn) {
		// With no CheckQuery, every connection passes.
		if(StrUtil.isEmpty(prop.getCheckQuery())) return true;
		try(Statement stmt = conn.connection().createStatement()){
			stmt.execute(prop.getCheckQuery());
			return true;
		}catch(Exception e){
			return false;
		}
	}

	private void close(DBConnection conn) {
		// The count drops even if close throws, which is ignored.
		opened--;
		try{ conn.connection().close(); }catch(Exception e){}
	}

	private void log(String message) {
		Logger logger = LogManager.getManager().getLogger(prop.getLoggerName());
		if(logger != null) logger.info(message);
	}
}
