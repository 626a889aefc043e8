/*
 * Starts one ServiceServlet for the whole class and drives doPost with mocked requests, checking
 * the answers, the error replies and the session log. start() writes a copy of conf/calnovan.xml
 * with every Handler element removed and with the log folder and SQLite file moved into the
 * temporary folder. It then puts the three SQLite handlers straight into the DataStore's private
 * map by reflection. post() feeds a body to the servlet and returns what it wrote, while the last
 * two tests call WebService.init and the DataStore constructor directly on other configuration.
 */
package calnovan.service.web;

import static calnovan.service.HandlerSupport.behindLicence;
import static calnovan.service.HandlerSupport.responses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import calnovan.service.sqlite.SQLiteExecute;
import calnovan.service.sqlite.SQLiteInsert;
import calnovan.service.sqlite.SQLiteSelect;
import calnovan.utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The servlet started with the example config less its Handler entries, logs and the SQLite node in
 * a temporary folder, and SQLite handlers made behind the licence put into the DataStore.
 */
public class ServiceServletTest {
	/**
	 * Static, so one folder holds the config, database and logs for every test in the class.
	 */
	@TempDir
	static Path dir;
	static ServiceServlet servlet = new ServiceServlet();

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void start() throws Exception {
		Path conf = dir.resolve("calnovan.xml");
		// The regex has no DOTALL, so each removal stops at the end of its line; the second
		// replace sends io.log into dir, which the first test reads.
		Files.writeString(conf, Files.readString(Path.of("conf/calnovan.xml")).replaceAll("<Handler .*/>", "")
				.replace("path=\"logs\"", "path=\"" + dir + "\"").replace("target/calnovan.db", dir.resolve("web.db").toString()));
		ServletConfig config = mock(ServletConfig.class);
		when(config.getInitParameter("config")).thenReturn(conf.toString());
		servlet.init(config);
		// The handler keys join the node name and the upper-cased element, as the LITEDELETE error
		// below shows for a Delete item on LITE.
		Field field = DataStore.class.getDeclaredField("handlers");
		field.setAccessible(true);
		Map<String, Object> handlers = (Map<String, Object>)field.get(WebService.get().getDataStore());
		handlers.put("LITEEXECUTE", behindLicence(SQLiteExecute.class));
		handlers.put("LITEINSERT", behindLicence(SQLiteInsert.class));
		handlers.put("LITESELECT", behindLicence(SQLiteSelect.class));
	}

	@AfterAll
	static void stop() {
		servlet.destroy();
	}

	static byte[] post(String body, HttpServletResponse resp) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getRemoteAddr()).thenReturn("127.0.0.1");
		// read() gives -1 once the bytes run out and isFinished turns true at the same point, so
		// the servlet sees where the body ends.
		when(req.getInputStream()).thenReturn(new ServletInputStream() {
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) {}
			public int read() { return in.read(); }
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The caller's mock keeps its sendError calls for checking, while the bytes written go
		// into out.
		when(resp.getOutputStream()).thenReturn(new ServletOutputStream() {
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) {}
			public void write(int b) { out.write(b); }
		});
		servlet.doPost(req, resp);
		return out.toByteArray();
	}

	@Test
	void postRunsEachItemOnItsHandlerAndLogsTheSession() throws Exception {
		HttpServletResponse resp = mock(HttpServletResponse.class);
		byte[] answer = post("<Request><Execute node='LITE'>create table notes(id integer, name text)</Execute>"
				+ "<Insert node='LITE' target='notes'><Column name='id' type='23'/><Column name='name' type='27'/>"
				+ "<Record><Value>1</Value><Value>one</Value></Record></Insert>"
				+ "<Select node='LITE' target='notes'><Column name='id' type='23'/><Column name='name' type='27'/></Select></Request>", resp);
		verify(resp, never()).sendError(anyInt(), anyString());
		// responses() splits the answer into one list of rows per item, in request order: a status
		// row each for Execute and Insert, then the inserted row.
		assertEquals(List.of(List.of(List.of("Execute OK.")), List.of(List.of("Insert Count= 1")), List.of(List.of(1, "one"))), responses(answer));
		String log = Files.readString(dir.resolve("io.log"));
		for(String line : new String[] { "CONNECT= ", "REMOTE= 127.0.0.1", "SQL=  insert into notes", "QUERY_TIME= ", "DISCONNECT= " }){
			assertTrue(log.contains(line), line);
		}
	}

	@Test
	void itemWithoutHandlerAnswers500() throws Exception {
		HttpServletResponse resp = mock(HttpServletResponse.class);
		post("<Request><Delete node='LITE' target='notes'/></Request>", resp);
		// Delete on node LITE looks up LITEDELETE, which start() never added.
		verify(resp).sendError(500, "No handler: LITEDELETE");
	}

	@Test
	void startRefusesARemoteWebWithAMalformedUrl() throws Exception {
		Path conf = dir.resolve("bad.xml");
		Files.writeString(conf, "<Calnovan><LoggerList/><ServiceList logger='service'><RemoteWeb name='web2'>"
				+ "<RemoteNodeName>PG</RemoteNodeName><URL>localhost:8080/service</URL></RemoteWeb></ServiceList></Calnovan>");
		// The URL has no scheme, so init rejects it and names the RemoteWeb in the message.
		Exception e = assertThrows(IllegalArgumentException.class, () -> WebService.get().init(conf.toString()));
		assertEquals("Invalid URL of RemoteWeb web2: localhost:8080/service", e.getMessage());
	}

	@Test
	void dataStoreRefusesHandlersWithoutALicence() throws Exception {
		Element server = XMLUtil.getElementByName(XMLUtil.parseDOM(new FileInputStream("conf/calnovan.xml")), "Server");
		// Built directly from the Server element, without behindLicence, the DataStore fails on
		// the licence check.
		Exception e = assertThrows(Exception.class, () -> new DataStore(server, "server"));
		assertEquals("Can not find license.jar.", e.getMessage());
	}
}
