/*
 * Servlet filter that decides, for each request, whether to capture its response for debug
 * logging, using the comma-separated tokens in DebugConstants.debugFilter. A captured request runs
 * the chain against a ResponseWrapper. The wrapper's result text goes to DebugUtil.writeLog with
 * the request, and is then written to the real response writer. Other requests pass through
 * untouched.
 */
package tools.debug;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DebugFilter implements Filter{

	ServletContext context;

	public void destroy(){}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		ResponseWrapper wrapper = new ResponseWrapper((HttpServletResponse)response);
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		String uri = httpRequest.getRequestURL().toString();
		String[] filterArr = DebugConstants.debugFilter.split(",");//根据逗号隔开字符串来匹配判断,符合条件的
		boolean isFilter = false; //true 就过滤,false不过滤
		for (int i = 0; i < filterArr.length; i++) {
			String reqStr = filterArr[i];
			if(uri.contains(reqStr)){
				// For /api/ only the URL from its first occurrence counts: .../api/user is
				// captured, while .../api/app.js or a URL ending in /api/ moves on to the next
				// token.
				if(reqStr.equals("/api/")){//是否为特殊字符串判断
					String suffix= uri.substring(uri.indexOf(reqStr), uri.length());//截取筛选条件 位置的字符后面字符串
					if(suffix.contains(".") || suffix.equals(reqStr)){//判断后面是否是点号，或者直接api结尾，如果符合，就不过滤，否则过滤
						continue;
					} else {
						isFilter = true;
						break;
					}
				} else {
					isFilter = true;
					break;
				}
			}
		}
		if(isFilter){
			chain.doFilter(request, wrapper);
			String result = wrapper.getResult();
			DebugUtil.writeLog(httpRequest,result);
			PrintWriter out = response.getWriter();
			out.write(result);
			out.flush();
			out.close();
		} else {
			chain.doFilter(request, response);
		}
	}

	 public void init(FilterConfig filterConfig) throws ServletException {
	 }
}
