/*
 * Runs the shared SQLJobsTest checks against PostgreSQL with PostGIS on node PG, and adds a DDL
 * test and an ExtentClip test. prop() opens the pool on the local calnovan database, and reset()
 * drops the two tables the tests touch. Each test works through the execute handler or perform()
 * and reads the outcome back with count() and scalar().
 */
package calnovan.service.pgsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calnovan.service.DBPoolProp;
import calnovan.service.SQLJobsTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The pgsql handlers on the PostGIS database that setup.sh makes on localhost.
 */
public class PgSQLJobsTest extends SQLJobsTest {

	public PgSQLJobsTest() {
		super("PG", "calnovan.service.pgsql.PgSQL");
	}

	@Override
	protected DBPoolProp prop() {
		// A pool of one to two connections, each checked with SELECT 1.
		DBPoolProp p = new DBPoolProp();
		p.setName(node);
		p.setDriver("org.postgresql.Driver");
		p.setUrl("jdbc:postgresql://localhost:5432/calnovan");
		p.setProperty("user", "calnovan");
		p.setProperty("password", "calnovan");
		p.setCheckQuery("SELECT 1");
		p.setMinCapacity(1);
		p.setMaxCapacity(2);
		p.setWaitTimeout(5000);
		p.setCheckTimeout(60000);
		return p;
	}

	@Override
	protected void reset() {
		// IF EXISTS lets this run when either table is already gone.
		exec("DROP TABLE IF EXISTS roads, lines");
	}

	@Test
	void ddlMakesAndDropsIndexAndTable() throws Exception {
		PgSQLExecute ddl = (PgSQLExecute)execute;
		ddl.createSpatialIndex(node, "roads", "_geometry");
		// The index made on roads is expected under the name roads_gidx.
		assertEquals(1, count("select count(*) from pg_indexes where indexname = 'roads_gidx'"));
		ddl.dropSpatialIndex(node, "roads");
		assertEquals(0, count("select count(*) from pg_indexes where indexname = 'roads_gidx'"));
		assertEquals("POINT", scalar("select type from geometry_columns where f_table_name = 'roads'"));
		assertTrue(ddl.isExist(node, "roads"));
		ddl.dropTable(node, "roads");
		assertFalse(ddl.isExist(node, "roads"));
	}

	@Test
	void extentClipCutsGeometriesToTheMbr() throws Exception {
		exec("CREATE TABLE lines(id serial primary key, _geometry geometry(LineString, 4326))");
		exec("insert into lines(_geometry) values (ST_GeomFromText('LINESTRING(0 0, 10 10)', 4326))");
		// Clipping the segment from (0 0) to (10 10) to the box 0..5 leaves the part from (0 0) to
		// (5 5), read from the geometry bytes in column 1 of the one row.
		List<List<Object>> rows = perform("ExtentClip", "<ExtentClip node='PG' target='lines' crs='4326' pkey='id' minx='0' miny='0' maxx='5' maxy='5'>"
				+ "<Column name='id' type='23'/><Column name='_geometry' type='13'/></ExtentClip>");
		assertEquals(1, rows.size());
		assertEquals("0.0 0.0,5.0 5.0", coords((byte[])rows.get(0).get(1), false));
		assertEquals(List.of(List.of(2)), perform("ExtentClip", "<ExtentClip node='PG' target='roads' crs='4326' pkey='name' excepted='a' minx='0' miny='0' maxx='6' maxy='6'>"
				+ "<Column name='num' type='23'/></ExtentClip>"));
	}
}
