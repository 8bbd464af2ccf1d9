/*
 * Holds mutable static switches and match values that control request capture and logging, plus
 * the web root under which the log file goes. The filter and the logging helper read these fields
 * on every request, so a change takes effect from the next request.
 */
package tools.debug;

import com.framework.common.properties.IReadProperties;
import com.framework.service.IServiceLocator;
import com.framework.service.impl.ServiceLocatorImpl;

public final class DebugConstants {
	
	public static boolean debugMode = false; // 调试模式
	
	public static boolean debugWrite = true;
	public static boolean debugWriteReturn = false;
	public static boolean debugPrint = true;
	public static boolean debugPrintReturn = false;
	
	public static String debugKey = "";//调试关键词，为空查询所有的
	public static String debugDevice = "All";//调试设备类型，为All查询所有
	public static String debugIP = "";//调试用户IP ，为空查询所有
	public static String debugFilter = "/api/,Data,App";//调试关键词，为空查询所有,逗号隔开,一次做多判断的数据
	
	public static String DEVICE_ALL = "All";
	public static String DEVICE_ANDROID = "Android";
	public static String DEVICE_IPHONE = "iPhone";
	public static String DEVICE_OTHERS = "Others";

	public static String DEBUG_OPEN = "1";
	public static String DEBUG_CLOSE = "0";

	private static String webRootPath = "";

	static {
		// Runs on first use of the class, so the service locator must already supply the
		// readProperties service by then.
		reload();
	}

	public static String getWebRootPath() {
		return webRootPath;
	}
	public static void setWebRootPath(String webRootPath) {
		DebugConstants.webRootPath = webRootPath;
	}
	public static void reload(){
		IServiceLocator service = ServiceLocatorImpl.getInstance();
		IReadProperties read = (IReadProperties)service.getService("readProperties");
		webRootPath = read.getValue("SYSTEM.WEBROOT.PATH");
	}

}
