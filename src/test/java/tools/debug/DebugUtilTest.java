/*
 * Tests DebugUtil's JSON file helpers and its client IP lookup directly, with a dynamic proxy
 * standing in for a servlet request. DebugFilterTest reuses that proxy to build a request HTTP
 * could not carry.
 */
package tools.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DebugUtilTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/** A request that answers getHeader(name) with values.get(name) and any other getter with values.get(its name). */
	static HttpServletRequest request(Map<String, String> values) {
		// Header names and getter names share one map, so any name missing from it yields null.
		return (HttpServletRequest) Proxy.newProxyInstance(DebugUtilTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> values.get(method.getName().equals("getHeader") ? args[0] : method.getName()));
	}

	@Test
	public void appendJsonObjToFileGrowsTheArrayInItsOwnFile() throws IOException {
		// Appends are expected to build one JSON array in call order, and reading a missing file
		// gives null.
		String file = new File(root.getRoot(), "other.json").getPath();
		DebugUtil.appendJsonObjToFile(JSONObject.fromObject("{\"n\":\"张三\"}"), file);
		DebugUtil.appendJsonObjToFile(JSONObject.fromObject("{\"n\":2}"), file);
		assertEquals(JSONArray.fromObject("[{\"n\":\"张三\"},{\"n\":2}]"), DebugUtil.readJsonToFile(file));
		assertNull(DebugUtil.readJsonToFile(new File(root.getRoot(), "missing.json").getPath()));
		// No reads leave the file open (Linux lists open files in /proc/self/fd).
		File[] open = new File("/proc/self/fd").listFiles();
		// Skips the check where /proc is absent; the cast passes the array as a single argument
		// instead of as the varargs list.
		Assume.assumeNotNull((Object) open);
		for (File fd : open) {
			// Each fd entry resolves to the file it holds open, so a match would mean a helper
			// left the JSON file open.
			assertNotEquals(new File(file).getCanonicalPath(), fd.getCanonicalPath());
		}
	}

	@Test
	public void getRequestIpFallsBackFromLoopbackToProxyHeaders() {
		Map<String, String> values = new HashMap<String, String>();
		assertNull(DebugUtil.getRequestIP(request(values)));
		values.put("getRemoteAddr", "192.168.1.20");
		values.put("x-forwarded-for", "10.0.0.1");
		assertEquals("192.168.1.20", DebugUtil.getRequestIP(request(values)));
		values.put("getRemoteAddr", "127.0.0.1");
		assertEquals("10.0.0.1", DebugUtil.getRequestIP(request(values)));
		values.remove("x-forwarded-for");
		values.put("WL-Proxy-Client-IP", "10.0.0.2");
		assertEquals("10.0.0.2", DebugUtil.getRequestIP(request(values)));
	}
}
