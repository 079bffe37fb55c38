/*
 * Performs a blocking HTTP POST of the stored bytes with the given content type on behalf of a
 * StringTask. On a 200 response, the body is read line by line into the task text and the task is
 * marked running. Other codes complete the task with the code and message, and any exception
 * completes it with -1 and the exception message.
 */
package app.popup;

import app.social.facebook.ServiceFactory;
import app.tasks.StringTask;
import app.tasks.Task;
import app.tasks.TaskHandler;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final class PostRequestTask implements TaskHandler {
	private String url;
	private byte[] data;
	private String contentType;
	private ServiceFactory[] headers;

	PostRequestTask(String url, byte[] data, String contentType, ServiceFactory[] aRequestProperties) {
		this.url = url;
		this.data = data;
		this.contentType = contentType;
		headers = null;
	}

	@Override
	public final void handle(Task task) {
		StringTask _task = (StringTask) task;
		HttpURLConnection conn = null;
		BufferedOutputStream out = null;
		BufferedReader in = null;

		try {
			String _url = url;
			byte[] _data = data;
			String _contentType = contentType;
			ServiceFactory[] _headers = headers;
			conn = (HttpURLConnection) new URL(_url).openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", _contentType);
			// Content-Length is the byte count written as a decimal string.
			conn.setRequestProperty("Content-Length", "" + _data.length);
			if (_headers != null) {
				for (int i = 0; i < _headers.length; i++) {
					conn.setRequestProperty(null, null);
				}
			}
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			out = new BufferedOutputStream(conn.getOutputStream());
			out.write(_data);
			out.flush();
			// The body is written and closed before getResponseCode, which waits for the reply.
			out.close();
			int ret = conn.getResponseCode();

			if (ret != 200) {
				_task.complete(conn.getResponseCode(), conn.getResponseMessage());
			} else {
				StringBuffer data = new StringBuffer();
				in = new BufferedReader(new InputStreamReader(conn.getInputStream()), 1000);
				String line = in.readLine();
				while (line != null) {
					data.append(line);
					data.append('\n');
					line = in.readLine();
				}
				in.close();
				_task.setText(data.toString());
				_task.markRunning();
			}
			conn.disconnect();
		} catch (Exception e) {
			// The streams may be null or already closed here; closeQuietly skips null and swallows
			// an IOException from close.
			closeQuietly(out);
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
			_task.complete(-1, e.getMessage());
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
