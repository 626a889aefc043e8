/*
 * Runs the shared SQLJobsTest checks against a SpatiaLite file on node LITE, and adds a DDL test
 * on its spatial index. Each test gets a new directory, so the database file starts empty and
 * reset() only has to create the spatial metadata.
 */
package calnovan.service.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calnovan.service.DBPoolProp;
import calnovan.service.SQLJobsTest;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sqlite handlers on a new SpatiaLite database file for each test.
 */
public class SQLiteJobsTest extends SQLJobsTest {
	@TempDir
	Path dir;

	public SQLiteJobsTest() {
		super("LITE", "calnovan.service.sqlite.SQLite");
	}

	@Override
	protected DBPoolProp prop() {
		DBPoolProp p = new DBPoolProp();
		p.setName(node);
		p.setDriver("org.sqlite.JDBC");
		// The URL flag allows extension loading, which the check query needs to load
		// mod_spatialite.
		p.setUrl("jdbc:sqlite:" + dir.resolve("jobs.db") + "?enable_load_extension=true");
		p.setCheckQuery("SELECT load_extension('mod_spatialite')");
		p.setMinCapacity(1);
		// The pool holds a single connection.
		p.setMaxCapacity(1);
		p.setWaitTimeout(5000);
		p.setCheckTimeout(60000);
		return p;
	}

	@Override
	protected void reset() {
		// without (1): InitSpatialMetadata(1) commits by itself, inside the handler's own transaction
		exec("SELECT InitSpatialMetadata()");
	}

	@Test
	void ddlMakesAndDropsIndexAndTable() throws Exception {
		SQLiteExecute ddl = (SQLiteExecute)execute;
		String enabled = "select spatial_index_enabled from geometry_columns where f_table_name = 'roads'";
		ddl.createSpatialIndex(node, "roads", "_geometry");
		assertEquals(1, count(enabled));
		// Dropping by table and column, and below by table alone, both clear the enabled flag,
		// while geometry_columns keeps its row for roads.
		ddl.dropSpatialIndex(node, "roads", "_geometry");
		assertEquals(0, count(enabled));
		ddl.createSpatialIndex(node, "roads", "_geometry");
		ddl.dropSpatialIndex(node, "roads");
		assertEquals(0, count(enabled));
		assertEquals(1, count("select geometry_type from geometry_columns where f_table_name = 'roads'"));
		assertTrue(ddl.isExist(node, "roads"));
		ddl.dropTable(node, "roads");
		assertFalse(ddl.isExist(node, "roads"));
	}
}
