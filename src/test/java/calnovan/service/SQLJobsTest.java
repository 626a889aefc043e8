/*
 * Abstract suite run once per database vendor; a subclass supplies the pool properties, a reset of
 * the node and the class-name prefix of its handlers. Before each test it builds the pool and a
 * two-buffer pool, runs reset(), creates roads through the Execute handler's DDL and inserts three
 * rows; after each test the pool is destroyed. Each handler is made behind the licence and driven
 * with an XML item whose NODE placeholder becomes the node name. Results come back as decoded
 * records or are read directly over JDBC.
 */
package calnovan.service;

import static calnovan.service.HandlerSupport.behindLicence;
import static calnovan.service.HandlerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.withSettings;

import calnovan.io.ReqExecute;
import calnovan.utils.ExBufferManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

/**
 * The SQL jobs of one vendor's handlers, on a table roads(id, num, name, _geometry POINT) holding
 * (1, a, POINT(1 1)), (2, b, POINT(5 5)) and (3, c, POINT(9 9)).
 */
public abstract class SQLJobsTest {
	/**
	 * Pool node name; it also replaces NODE in every request item.
	 */
	protected final String node;
	/**
	 * Prepended to the job name, as prefix + "Select", to load each handler class.
	 */
	private final String classPrefix;
	/**
	 * Reused by exec() for raw SQL and, cast to DDLHandler, for creating the table.
	 */
	protected ExecuteHandler execute;

	protected SQLJobsTest(String node, String classPrefix) {
		this.node = node;
		this.classPrefix = classPrefix;
	}

	protected abstract DBPoolProp prop();

	protected abstract void reset() throws Exception;

	@BeforeEach
	void createRoads() throws Exception {
		// The pool is created first, because the DDL, inserts and JDBC helpers below take
		// connections by node name.
		DBPoolManager.create(new DBPoolProp[] { prop() });
		// Two pooled 1024-byte direct buffers; when both are taken, ExBufferManager allocates a
		// new one.
		ExBufferManager.create(1024, 2, true);
		execute = (ExecuteHandler)handler("Execute");
		reset();
		((DDLHandler)execute).createTable(node, "roads", new ColumnDef[] { new ColumnDef("id", 29, 0, 0),
				new ColumnDef("num", 23, 10, 0), new ColumnDef("name", 27, 20, 0), new ColumnDef("_geometry", 1, 0, 0) }, "4326");
		// id is left out of the insert, so its values come from the table's definition.
		exec("insert into roads(num, name, _geometry) values (1, 'a', ST_GeomFromText('POINT(1 1)', 4326)),"
				+ " (2, 'b', ST_GeomFromText('POINT(5 5)', 4326)), (3, 'c', ST_GeomFromText('POINT(9 9)', 4326))");
	}

	@AfterEach
	void closePool() {
		// Destroys the pool after each test so the next test's create() starts from nothing.
		DBPoolManager.getManager().destroy();
	}

	protected SQLHandler handler(String job) throws Exception {
		// The handler calls its real methods but skips the licence constructor and has check()
		// stubbed out.
		return behindLicence(handlerClass(job));
	}

	@SuppressWarnings("unchecked")
	private Class<? extends SQLHandler> handlerClass(String job) throws Exception {
		// Throws ClassNotFoundException when the vendor has no handler class for the job.
		return (Class<? extends SQLHandler>)Class.forName(classPrefix + job);
	}

	protected List<List<Object>> perform(String job, String item) throws Exception {
		// Every NODE in the item is replaced, including any that appears inside values.
		return run(handler(job), item.replace("NODE", node));
	}

	protected void exec(String sql) {
		// Builds the request directly instead of parsing XML, and passes null output and log
		// session.
		ReqExecute req = new ReqExecute(node);
		req.setSQL(sql);
		execute.perform(req, null, null);
	}

	protected Object scalar(String sql) throws Exception {
		// The connection is freed in finally, even when the query throws, so later helpers can
		// still check one out.
		DBConnection conn = DBPoolManager.getManager().getConnection(node);
		try(Statement stmt = conn.connection().createStatement(); ResultSet rs = stmt.executeQuery(sql)){
			rs.next();
			return rs.getObject(1);
		}finally{
			DBPoolManager.getManager().freeConnection(conn, node);
		}
	}

	protected int count(String sql) throws Exception {
		// Casts to Number because count(*) may come back as Integer or Long depending on the
		// driver.
		return ((Number)scalar(sql)).intValue();
	}

	/** The names in roads by num, comma separated. */
	protected String names() throws Exception {
		DBConnection conn = DBPoolManager.getManager().getConnection(node);
		try(Statement stmt = conn.connection().createStatement(); ResultSet rs = stmt.executeQuery("select name from roads order by num")){
			StringBuilder sb = new StringBuilder();
			while(rs.next()) sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
			return sb.toString();
		}finally{
			DBPoolManager.getManager().freeConnection(conn, node);
		}
	}

	/** The coordinates of a WKB (or, with ints, GMX) point or linestring, as "x y,x y". */
	protected static String coords(byte[] geometry, boolean ints) {
		// The first byte picks the order: 1 for little-endian WKB, otherwise big-endian, as GMX
		// uses with order byte 0.
		ByteBuffer in = ByteBuffer.wrap(geometry).order(geometry[0] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		in.get();
		// A type of 1 (a point) means one coordinate pair; any other type is followed by a point
		// count, so a two-point linestring gives 4 numbers.
		int n = in.getInt() == 1 ? 1 : in.getInt();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 2 * n; i++){
			// The first number gets no prefix, odd indexes get a space and even ones a comma, so
			// two points read "x y,x y".
			sb.append(i == 0 ? "" : i % 2 == 0 ? "," : " ").append(ints ? String.valueOf(in.getInt()) : String.valueOf(in.getDouble()));
		}
		return sb.toString();
	}

	@Test
	void insertTakesWktAndWkbGeometries() throws Exception {
		// Two records whose type 14 geometry values are WKT text.
		assertEquals(List.of(List.of("Insert Count= 2")), perform("Insert", "<Insert node='NODE' target='roads' crs='4326'>"
				+ "<Column name='num' type='23'/><Column name='name' type='27'/><Column name='_geometry' type='14'/>"
				+ "<Record><Value>4</Value><Value>d</Value><Value>POINT(2 2)</Value></Record>"
				+ "<Record><Value>5</Value><Value>e</Value><Value>POINT(3 3)</Value></Record></Insert>"));
		// Builds 21 bytes: order byte 0 (big-endian), type 1 (point) and two doubles. That is
		// POINT(4 4), sent as Base64 for the type 13 column.
		ByteBuffer wkb = ByteBuffer.allocate(21).put((byte)0).putInt(1).putDouble(4).putDouble(4);
		assertEquals(List.of(List.of("Insert Count= 1")), perform("Insert", "<Insert node='NODE' target='roads' crs='4326'>"
				+ "<Column name='num' type='23'/><Column name='_geometry' type='13'/><Record><Value>6</Value><Value>"
				+ Base64.getEncoder().encodeToString(wkb.array()) + "</Value></Record></Insert>"));
		// The 3 seeded rows plus the 2 and 1 just inserted.
		assertEquals(6, count("select count(*) from roads"));
		assertEquals("d POINT(2 2)", scalar("select name || ' ' || ST_AsText(_geometry) from roads where num = 4"));
		assertEquals("POINT(4 4)", scalar("select ST_AsText(_geometry) from roads where num = 6"));
	}

	@Test
	void selectBindsSettersAndRefusesWildcard() throws Exception {
		// With the setters bound, num > 1 and name <> 'c' leave only row 2; XML entities carry the
		// comparison signs.
		assertEquals(List.of(List.of(2, "b")), perform("Select", "<Select node='NODE' target='roads' clause='num &gt; ? and name &lt;&gt; ?'>"
				+ "<Column name='num' type='23'/><Column name='name' type='27'/><Setter type='23'>1</Setter><Setter type='27'>c</Setter></Select>"));
		ServiceException e = assertThrows(ServiceException.class,
				() -> perform("Select", "<Select node='NODE' target='roads'><Column name='*' type='27'/></Select>"));
		assertEquals("Wildcard(*) Not Support. ", e.toString());
	}

	@Test
	void updateAndDeleteCountTheirRows() throws Exception {
		// The setter binds 2 to num = ?, and both name and geometry change on that one row.
		assertEquals(List.of(List.of("Update Count= 1")), perform("Update", "<Update node='NODE' target='roads' crs='4326' clause='num = ?'>"
				+ "<Value name='name' type='27'>z</Value><Value name='_geometry' type='14'>POINT(7 7)</Value><Setter type='23'>2</Setter></Update>"));
		assertEquals("z POINT(7 7)", scalar("select name || ' ' || ST_AsText(_geometry) from roads where num = 2"));
		// Deletes num 2 and 3, which leaves only 'a'.
		assertEquals(List.of(List.of("Delete Count= 2")),
				perform("Delete", "<Delete node='NODE' target='roads' clause='num &gt; ?'><Setter type='23'>1</Setter></Delete>"));
		assertEquals("a", names());
	}

	@Test
	void executeCommitsTheStatement() throws Exception {
		assertEquals(List.of(List.of("Execute OK.")), perform("Execute", "<Execute node='NODE'>update roads set name = 'x'</Execute>"));
		assertEquals(3, count("select count(*) from roads where name = 'x'"));
	}

	@Test
	void extentGivesTheFeaturesInTheMbr() throws Exception {
		Set<String> found = new HashSet<>();
		// The box 0..6 holds (1 1) and (5 5) but not (9 9); a set makes the check ignore row
		// order.
		for(List<Object> r : perform("Extent", "<Extent node='NODE' target='roads' crs='4326' pkey='id' minx='0' miny='0' maxx='6' maxy='6'>"
				+ "<Column name='num' type='23'/><Column name='_geometry' type='13'/></Extent>")){
			found.add(r.get(0) + ":" + coords((byte[])r.get(1), false));
		}
		assertEquals(Set.of("1:1.0 1.0", "2:5.0 5.0"), found);
		// With id 1 excepted and the Disjoint box 0..1, only num 2 remains; its point (5 5) comes
		// back as GMX ints 50 50.
		List<List<Object>> gmx = perform("Extent", "<Extent node='NODE' target='roads' crs='4326' pkey='id' excepted='1' minx='0' miny='0' maxx='6' maxy='6'>"
				+ "<Column name='num' type='23'/><Column name='_geometry' type='15'/><Disjoint minx='0' miny='0' maxx='1' maxy='1'/></Extent>");
		assertEquals(1, gmx.size());
		assertEquals(2, gmx.get(0).get(0));
		assertEquals("50 50", coords((byte[])gmx.get(0).get(1), true));
		// pkey can be another column: excepting name 'a' leaves num 2 inside the box.
		assertEquals(List.of(List.of(2)), perform("Extent", "<Extent node='NODE' target='roads' crs='4326' pkey='name' excepted='a' minx='0' miny='0' maxx='6' maxy='6'>"
				+ "<Column name='num' type='23'/></Extent>"));
	}

	@Test
	void transactionCommitsAllOrNone() throws Exception {
		// Lets the Transaction handler construct its own Update, Insert and Delete handlers as
		// real-method mocks, without their licence constructors.
		try(MockedConstruction<?> u = mockConstruction(handlerClass("Update"), withSettings().defaultAnswer(CALLS_REAL_METHODS));
				MockedConstruction<?> i = mockConstruction(handlerClass("Insert"), withSettings().defaultAnswer(CALLS_REAL_METHODS));
				MockedConstruction<?> d = mockConstruction(handlerClass("Delete"), withSettings().defaultAnswer(CALLS_REAL_METHODS))){
			// Renames row 1 to t, adds num 7 as g and deletes num 3, for three statements in all.
			assertEquals(List.of(List.of("Transaction Count= 3")), perform("Transaction", "<Transaction node='NODE'>"
					+ "<Update target='roads' clause='num = ?'><Value name='name' type='27'>t</Value><Setter type='23'>1</Setter></Update>"
					+ "<Insert target='roads'><Column name='num' type='23'/><Column name='name' type='27'/><Record><Value>7</Value><Value>g</Value></Record></Insert>"
					+ "<Delete target='roads' clause='num = ?'><Setter type='23'>3</Setter></Delete></Transaction>"));
			// Names ordered by num: t (1), b (2), g (7).
			assertEquals("t,b,g", names());
			// The insert into an unknown column fails, so the delete of num 1 before it must not
			// stay committed.
			assertThrows(ServiceException.class, () -> perform("Transaction", "<Transaction node='NODE'>"
					+ "<Delete target='roads' clause='num = ?'><Setter type='23'>1</Setter></Delete>"
					+ "<Insert target='roads'><Column name='nothing' type='23'/><Record><Value>8</Value></Record></Insert></Transaction>"));
			assertEquals("t,b,g", names());
		}
	}

	@Test
	void eachHandlerRefusesAnotherRequestType() throws Exception {
		for(String job : new String[] { "Extent", "Select", "Insert", "Update", "Delete", "Execute", "Transaction" }){
			// Each job gets a request type it does not handle: Execute gets a Select, and every
			// other job gets an Execute.
			String item = job.equals("Execute") ? "<Select node='NODE'/>" : "<Execute node='NODE'>select 1</Execute>";
			ServiceException e = assertThrows(ServiceException.class, () -> perform(job, item));
			// The second argument shows the actual message when the prefix does not match.
			assertTrue(e.toString().startsWith("Invalid Request Packet Type!.I'm " + job + " Type"), e.toString());
		}
	}
}
