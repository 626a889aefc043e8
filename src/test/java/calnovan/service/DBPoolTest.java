/*
 * Tests the connection pool on an in-memory SQLite node that holds one connection. A second
 * checkout waits out the 200 ms wait timeout and fails, and a freed connection is handed out
 * again. A failing check query refuses pool creation, and with a zero check timeout a closed idle
 * connection is replaced by a new one.
 */
package calnovan.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class DBPoolTest {

	static DBPoolManager create(String checkQuery, int checkTimeout) {
		DBPoolProp p = new DBPoolProp();
		p.setName("MEM");
		p.setDriver("org.sqlite.JDBC");
		p.setUrl("jdbc:sqlite::memory:");
		p.setCheckQuery(checkQuery);
		p.setMinCapacity(1);
		p.setMaxCapacity(1);
		p.setWaitTimeout(200);
		p.setCheckTimeout(checkTimeout);
		return DBPoolManager.create(new DBPoolProp[] { p });
	}

	@Test
	void poolRefusesPastMaxCapacityAfterWaitTimeout() {
		DBPoolManager manager = create("SELECT 1", 60000);
		DBConnection conn = manager.getConnection("MEM");
		long start = System.currentTimeMillis();
		ServiceException e = assertThrows(ServiceException.class, () -> manager.getConnection("MEM"));
		// Shows the refusal came only after waiting the full wait timeout.
		assertTrue(System.currentTimeMillis() - start >= 200);
		assertTrue(e.toString().startsWith("No free connection in JDBCNode [MEM]"));
		manager.freeConnection(conn, "MEM");
		assertSame(conn, manager.getConnection("MEM"));
		manager.destroy();
	}

	@Test
	void checkQueryRefusesNewAndReplacesIdleConnections() throws Exception {
		assertThrows(ServiceException.class, () -> create("SELECT * FROM nothing", 60000));
		DBPoolManager manager = create("SELECT 1", 0);
		DBConnection conn = manager.getConnection("MEM");
		// Closing the JDBC connection behind the pool's back leaves an idle connection that fails
		// its check.
		conn.connection().close();
		manager.freeConnection(conn, "MEM");
		// Sleeps so the connection has been idle longer than the zero check timeout.
		Thread.sleep(5);
		DBConnection next = manager.getConnection("MEM");
		assertNotSame(conn, next);
		assertFalse(next.connection().isClosed());
		manager.destroy();
	}
}
