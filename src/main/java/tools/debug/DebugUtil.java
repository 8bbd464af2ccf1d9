/*
 * Supports the debug capture. writeLog classifies the client device from the User-Agent and, if
 * debug mode and the device setting allow, calls writeLogToFile. That method applies the keyword
 * and IP settings and appends one ##-separated line to debug/d.log under the web root. Also
 * supplies client IP lookup, reading and appending a JSON array file, text file writing and a
 * timestamp, with all settings read from DebugConstants.
 */
package tools.debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DebugUtil {

	protected static final Log log = LogFactory.getLog(DebugUtil.class);

	public static String getRequestIP(HttpServletRequest request) {
		String ip = request.getRemoteAddr();
		// A missing or loopback address falls back to x-forwarded-for, then to WL-Proxy-Client-IP,
		// and the result may still be null.
		if ((ip == null) || (ip.length() == 0) || ip.startsWith("127.")) {
			ip = request.getHeader("x-forwarded-for");
		}
		if ((ip == null) || (ip.length() == 0) || ip.startsWith("127.")) {
			ip = request.getHeader("WL-Proxy-Client-IP");
		}
		return ip;
	}

	public static final void writeLog(HttpServletRequest request, String resp) {
		String userAgent = request.getHeader("User-Agent");
		if(userAgent==null){
			userAgent="";
		}
		String device = "";
		// 1 android (passport,mobile) ； iPhone,Macintosh
		if(userAgent.indexOf("android")>-1||userAgent.indexOf("Android")>-1||userAgent.indexOf("Linux")>-1){
			device=DebugConstants.DEVICE_ANDROID;
		}else if(userAgent.indexOf("iPhone")>-1||userAgent.indexOf("Mac")>-1){
			device=DebugConstants.DEVICE_IPHONE;
		}else{
			device=DebugConstants.DEVICE_OTHERS;
		}
		// 2 调试模式开启
		if(DebugConstants.debugMode){
			// The entry is written only if debugDevice names this device or is All; any other
			// value drops it.
			if(device.equals(DebugConstants.debugDevice)){
				// 3 匹配设备
				writeLogToFile(request,resp,device);
			}else{
				// 4 不同设备
				if(DebugConstants.DEVICE_ALL.equals(DebugConstants.debugDevice)){
					// 5 全部设备
					writeLogToFile(request,resp,device);
				}
			}
		}
	}

	public static void writeLogToFile(HttpServletRequest request, String resp,
			String device) {
		// 6 写文件
		boolean writeFlag = false;
		String debugKey = DebugConstants.debugKey;
		StringBuffer sb = new StringBuffer();
		String time = getDateTime();
		String uri = String.valueOf(request.getRequestURL());
		String queryStr = request.getQueryString();
		// With no query string, one is rebuilt from the parameter map, so a=1 and b=2,3 give
		// a=1&b=2&b=3 once the trailing & is cut.
		if(queryStr==null || queryStr.equals("")){
			Map<String,String[]> params=request.getParameterMap();
			queryStr="";
			for(String key:params.keySet()){
				String[] values=params.get(key);
				for (int i = 0; i < values.length; i++) {
					String value=values[i];
					queryStr+=key+"="+value+"&";
				}
			}
			if(queryStr!=null&&queryStr.length()>0){
				queryStr=queryStr.substring(0,queryStr.length()-1);
			}
		}
		if(queryStr==null){
			queryStr="没有接收到参数";
		}
		// Unlike getRequestIP, the forwarded header comes first here, and the whole value is
		// compared with debugIP.
		String ip =request.getHeader("x-forwarded-for");
		if(ip==null){
			ip = request.getRemoteAddr();
		}
		String debugIp = DebugConstants.debugIP;
		// An empty debugKey or debugIP means no limit on that side; a key must appear in the URL
		// or the query text.
		if (debugKey == null || "".equals(debugKey)) {
			if (debugIp == null || "".equals(debugIp)) {
				// 7 没有关键词，没有ip的写入
				writeFlag = true;
			} else {
				if (ip.equals(debugIp)) {
					// 8 没有关键词，IP匹配
					writeFlag = true;
				}
			}
		} else {
			if (uri.contains(debugKey)
					|| queryStr.contains(debugKey)) {
				if (debugIp == null || "".equals(debugIp)) {
					// 9 有关键词，没有ip
					writeFlag = true;
				} else {
					if (ip.equals(debugIp)) {
						// 10 有关键词,匹配ip
						writeFlag = true;
					}
				}
			}
		}
		if (writeFlag) {
			String agent = request.getHeader("User-Agent");
			// The fields are time, device, URL, query, agent, IP and response, with line breaks in
			// URL, query, agent and IP escaped so each record stays on one line.
			sb.append(time).append("##").append(device).append("##").append(escapeLineBreaks(uri)).append("##")
			.append(escapeLineBreaks(queryStr)).append("##").append(escapeLineBreaks(agent)).append("##").append(escapeLineBreaks(ip))
			.append("##").append(resp).append("\n");
			writeTextToFile(sb.toString(), (DebugConstants.getWebRootPath()+"/debug/d.log"), true);
		}
	}

	/**
	 * 将JSON对象追加到JSONArray后写入文件
	 *
	 * @param obj
	 * @param fileName
	 */
	public final static void appendJsonObjToFile(JSONObject obj, String fileName) {
		// Rewrites the whole file: obj is added to the existing array, or to a new one when the
		// read gives null, and the result replaces the file.
		JSONArray jsonArray = readJsonToFile(fileName);
		if (jsonArray != null) {
			jsonArray.add(obj);
		} else {
			jsonArray = new JSONArray();
			jsonArray.add(obj);
		}
		writeTextToFile(jsonArray.toString(), fileName, false);
	}

	/**
	 * 读取文件获得JSONARRAY
	 *
	 * @return JSONArray
	 */
	public final static JSONArray readJsonToFile(String fileName) {
		StringBuffer sb = new StringBuffer();
		try (InputStreamReader read = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
				BufferedReader reader = new BufferedReader(read)) {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		JSONArray jsonArray = null;
		if (sb.length() > 0) {
			// A file that can't be opened leaves the buffer empty, giving null; other read errors are thrown.
			jsonArray = JSONArray.fromObject(sb.toString());
		}
		return jsonArray;
	}

	/**
	 * 将文本写入文件
	 *
	 * @param text
	 * @param fileName
	 * @param append
	 */
	public final static boolean writeTextToFile(String text, String fileName, boolean append) {
		// When append is true the text goes at the end of the file, and when false it replaces the
		// file; a failure is printed to standard error and returned as false.
		try (Writer write = new OutputStreamWriter(new FileOutputStream(fileName, append), "UTF-8")) {
			write.write(text);
			write.flush();
			return true;
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			return false;
		}
	}

	private static String escapeLineBreaks(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\r", "\\r").replace("\n", "\\n");
	}

	public static String getDateTime(){
		// A new formatter is made on each call because SimpleDateFormat instances are not safe to
		// share across request threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		return sdf.format(new Date());
	}
}
