package calnovan.service;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection pools of the JDBCNodes, by node name.
 */
public class DBPoolManager {
	private static DBPoolManager manager = null;
	private final Map<String, DBPool> pools = new HashMap<String, DBPool>();

	/**
	 * Opens a pool for each node; this manager then answers getManager().
	 */
	public static synchronized DBPoolManager create(DBPoolProp[] props) {
		DBPoolManager created = new DBPoolManager();
		for(DBPoolProp prop : props){
			created.pools.put(prop.getName(), new DBPool(prop));
		}
		// Set only after every pool has opened; a failing pool leaves the previous manager in
		// place.
		manager = created;
		return created;
	}

	public static synchronized DBPoolManager getManager() {
		return manager;
	}

	public DBPool getPool(String node) {
		DBPool pool = pools.get(node);
		// An unknown node throws rather than giving null.
		if(pool == null) throw new ServiceException("Unknown JDBCNode: " + node);
		return pool;
	}

	public DBConnection getConnection(String node) {
		return getPool(node).getConnection();
	}

	/**
	 * Gives a connection back to its node's pool; null is ignored.
	 */
	public void freeConnection(DBConnection conn, String node) {
		// node must be the pool the connection came from; free does not check it.
		if(conn != null) getPool(node).free(conn);
	}

	public void destroy() {
		for(DBPool pool : pools.values()){
			pool.destroy();
		}
	}
}
