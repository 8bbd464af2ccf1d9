package tools.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DebugUtilTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/** A request that answers getHeader(name) with values.get(name) and any other getter with values.get(its name). */
	static HttpServletRequest request(Map<String, String> values) {
		return (HttpServletRequest) Proxy.newProxyInstance(DebugUtilTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> values.get(method.getName().equals("getHeader") ? args[0] : method.getName()));
	}

	@Test
	public void appendJsonObjToFileGrowsTheArrayInItsOwnFile() {
		String file = new File(root.getRoot(), "other.json").getPath();
		DebugUtil.appendJsonObjToFile(JSONObject.fromObject("{\"n\":1}"), file);
		DebugUtil.appendJsonObjToFile(JSONObject.fromObject("{\"n\":2}"), file);
		assertEquals(JSONArray.fromObject("[{\"n\":1},{\"n\":2}]"), DebugUtil.readJsonToFile(file));
		assertNull(DebugUtil.readJsonToFile(new File(root.getRoot(), "missing.json").getPath()));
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
