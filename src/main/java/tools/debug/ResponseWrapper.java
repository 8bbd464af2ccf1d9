package tools.debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps the whole body in memory, whether it is written through getWriter() or getOutputStream(),
 * so that nothing reaches the client until DebugFilter copies it.
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private PrintWriter writer;

	public ResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	public ServletOutputStream getOutputStream() {
		return new ServletOutputStream() {
			public void write(int b) {
				buffer.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener listener) {
			}
		};
	}

	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
		}
		return writer;
	}

	/**
	 * 返回缓存的响应内容, decoded with the response's character encoding.
	 */
	public String getResult() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		return buffer.toString(getCharacterEncoding());
	}
}
