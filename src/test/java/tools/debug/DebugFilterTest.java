/*
 * Runs the application's own web.xml in an embedded Jetty that is started once for the whole
 * class, then sends real HTTP requests and checks the one-line records the tests expect in
 * debug/d.log under a per-test temporary web root. Each test has debug mode switched on by the
 * @Before step and changes static DebugConstants switches, which the running filter shares, so the
 * @After step must put them back before the next test. Assertions split each record on "##" into
 * seven fields: time, device, URL, query, user agent, client IP and body.
 */
package tools.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The real web.xml in an embedded Jetty, with a servlet at /api/* standing in for the application's API.
 */
public class DebugFilterTest {

	/**
	 * The non-ASCII characters make the tests fail if the body is decoded or re-encoded with the
	 * wrong charset on its way through the capture.
	 */
	static final String BODY = "{\"users\":[\"张三\"]}";
	static Server server;
	static String base;

	@Rule
	public TemporaryFolder root = new TemporaryFolder();
	File log;

	/**
	 * Answers with BODY through the output stream when the URI contains "stream" and through the
	 * writer otherwise, so both ways of writing a captured response are exercised.
	 */
	public static class ApiServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// UTF-8 is declared before anything is written, so the captured bytes are later
			// decoded with the same charset they were encoded in.
			resp.setContentType("application/json;charset=UTF-8");
			if (req.getRequestURI().contains("stream")) {
				resp.getOutputStream().write(BODY.getBytes("UTF-8"));
			} else {
				resp.getWriter().write(BODY);
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.addServlet(ApiServlet.class, "/api/*");
		webapp.addServlet(ApiServlet.class, "/user/*");
		server.setHandler(webapp);
		server.start();
		// The port is read only after start(), once the connector has been bound.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void debugOn() throws IOException {
		// TemporaryFolder is new for every test, so each test starts with no log file; the tests
		// expect the filter to write debug/d.log under this root.
		root.newFolder("debug");
		log = new File(root.getRoot(), "debug/d.log");
		DebugConstants.setWebRootPath(root.getRoot().getPath());
		DebugConstants.debugMode = true;
	}

	@After
	public void putBack() {
		// These switches are static and read by the filter inside the shared server, so leaving
		// them set would change what later tests log; reload() then restores the web root from the
		// settings.
		DebugConstants.debugMode = false;
		DebugConstants.debugDevice = "All";
		DebugConstants.debugKey = "";
		DebugConstants.debugIP = "";
		DebugConstants.reload();
	}

	/**
	 * Headers come as name, value pairs; a non-null form turns the request into a POST with a
	 * URL-encoded body, and the reply is read to the end of the stream and decoded as UTF-8.
	 */
	static String call(String path, String form, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				body.write(b, 0, n);
			}
		}
		return body.toString("UTF-8");
	}

	List<String> lines() throws IOException {
		// A missing log counts as no lines, so tests expecting nothing logged need not check for
		// the file first.
		return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
	}

	@Test
	public void capturedBodyReachesTheClientUnchanged() throws IOException {
		assertEquals(BODY, call("/api/user/list", null));
		assertEquals(BODY, call("/api/stream/list", null));
	}

	@Test
	public void settingsReachDebugConstants() {
		// After reload the web root is the value from the settings, src/main/webapp;
		// setWebRootPath overrides it only until the next reload.
		DebugConstants.reload();
		assertEquals("src/main/webapp", DebugConstants.getWebRootPath());
		DebugConstants.setWebRootPath("elsewhere");
		assertEquals("elsewhere", DebugConstants.getWebRootPath());
		DebugConstants.reload();
		assertEquals("src/main/webapp", DebugConstants.getWebRootPath());
	}

	@Test
	public void eachCapturedRequestIsOneLine() throws IOException {
		call("/api/user/list?id=1", null);
		call("/api/stream/list", null);
		List<String> lines = lines();
		assertEquals(2, lines.size());
		String[] f = lines.get(0).split("##");
		assertEquals(7, f.length);
		// The timestamp takes 19 characters: four digits of year, then two each for month, day,
		// hour, minute and second, with their separators.
		assertTrue(f[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// HttpURLConnection's default user agent starts with "Java/" and matches no phone, so the
		// device field is Others.
		assertEquals("Others", f[1]);
		assertEquals(base + "/api/user/list", f[2]);
		assertEquals("id=1", f[3]);
		assertTrue(f[4].startsWith("Java/"));
		assertEquals("127.0.0.1", f[5]);
		assertEquals(BODY, f[6]);
		// The second request wrote through the output stream, and its body is expected to be
		// captured in the same way.
		assertTrue(lines.get(1).endsWith("##" + BODY));
	}

	@Test
	public void debugModeOffWritesNothing() throws IOException {
		DebugConstants.debugMode = false;
		call("/api/user/list", null);
		assertFalse(log.exists());
	}

	@Test
	public void deviceComesFromUserAgentAndDebugDevicePicksOne() throws IOException {
		// Linux maps to Android, Macintosh to iPhone and anything else to Others; once debugDevice
		// is iPhone, the Linux request /api/d is left out, which gives four lines.
		call("/api/a", null, "User-Agent", "X11; Linux x86_64");
		call("/api/b", null, "User-Agent", "Macintosh");
		call("/api/c", null, "User-Agent", "Windows NT");
		DebugConstants.debugDevice = "iPhone";
		call("/api/d", null, "User-Agent", "Linux");
		call("/api/e", null, "User-Agent", "iPhone");
		List<String> lines = lines();
		assertEquals(4, lines.size());
		assertTrue(lines.get(0).contains("##Android##" + base + "/api/a##"));
		assertTrue(lines.get(1).contains("##iPhone##" + base + "/api/b##"));
		assertTrue(lines.get(2).contains("##Others##" + base + "/api/c##"));
		assertTrue(lines.get(3).contains("##iPhone##" + base + "/api/e##"));
	}

	@Test
	public void debugKeyMustStandInUrlOrQuery() throws IOException {
		// The key may match in the path (/api/order/list) or in the query (from=order); from=cart
		// holds it nowhere and is not logged.
		DebugConstants.debugKey = "order";
		call("/api/order/list", null);
		call("/api/user/list?from=order", null);
		call("/api/user/list?from=cart", null);
		List<String> lines = lines();
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).contains("/api/order/list##"));
		assertTrue(lines.get(1).contains("##from=order##"));
	}

	@Test
	public void debugIpMatchesForwardedForElseRemoteAddress() throws IOException {
		DebugConstants.debugIP = "10.0.0.7";
		call("/api/a", null, "x-forwarded-for", "10.0.0.7");
		call("/api/b", null);
		DebugConstants.debugIP = "127.0.0.1";
		call("/api/c", null);
		call("/api/d", null, "x-forwarded-for", "10.0.0.8");
		// Key and IP filters both hold for /api/e, so it becomes the third line.
		DebugConstants.debugKey = "api";
		call("/api/e", null);
		List<String> lines = lines();
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).contains("/api/a##"));
		assertTrue(lines.get(1).contains("/api/c##"));
		assertTrue(lines.get(2).contains("/api/e##"));
	}

	@Test
	public void formPostLogsItsParameters() throws IOException {
		// Repeated parameter names are expected to stay in order in the logged query field.
		call("/api/user/save", "a=1&a=2&b=3");
		assertTrue(lines().get(0).contains("/api/user/save##a=1&a=2&b=3##"));
	}

	@Test
	public void lineBreakInHeaderIsWrittenEscaped() throws IOException {
		// HTTP cannot carry a line break inside a header, so the request is made here.
		Map<String, String> values = new HashMap<String, String>();
		values.put("getQueryString", "id=1");
		values.put("User-Agent", "Linux\r\nsecond");
		DebugUtil.writeLog(DebugUtilTest.request(values), "ok");
		String line = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// Skips the 19-character timestamp; URL and IP print as null because the proxy request has
		// no values for them, and the CR LF in the user agent appears as the four characters \r\n,
		// so the record stays on one line.
		assertEquals("##Android##null##id=1##Linux\\r\\nsecond##null##ok\n", line.substring(19));
	}

	@Test
	public void uncapturedUrlsPassThroughAndWriteNothing() throws IOException {
		// The tests expect a .js path under /api/ and any path outside /api/ to be served
		// unchanged with no log written.
		assertEquals(BODY, call("/api/app.js", null));
		assertEquals(BODY, call("/user/list", null));
		assertFalse(log.exists());
	}
}
