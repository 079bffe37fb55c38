/*
 * Wraps a URL, body and content type into a PostRequest whose callback performs the POST
 * synchronously when execute runs. create turns the body into bytes once and stores them in a
 * fresh callback. execute opens the connection, writes those bytes and, on status 200, reads the
 * whole reply as text into the request's result before completing it. Any other status fails the
 * request with that status and message, and any thrown exception fails it with -1 and the
 * exception message.
 */
package a.a.a.a.j;

import app.social.task.PostRequest;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import a.a.a.a.b.Header;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a blocking POST and reports the outcome on the PostRequest passed to execute.
 */
public final class HttpPostRequest implements RemoteCallback {
	private String url;
	private byte[] body;
	private String contentType;
	private Header[] headers;

	public HttpPostRequest() {
	}

	private HttpPostRequest(String url, byte[] body, String contentType,
			Header[] headers) {
		this.url = url;
		this.body = body;
		this.contentType = contentType;
		this.headers = null;
	}

	public static PostRequest create(String url, String body, String contentType) {
		// String.getBytes uses the platform default charset, so the Content-Length set in execute
		// counts these bytes rather than the string's characters.
		final byte[] bytes = body.getBytes();
		final PostRequest request = new PostRequest();
		request.setCallback(new HttpPostRequest(url, bytes, contentType, null));
		return request;
	}

	private static String readResponse(HttpURLConnection conn)
			throws IOException {
		final StringBuffer buffer = new StringBuffer();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(
				conn.getInputStream()), 1000);

		// Line endings are normalised: each line read gets exactly one '\n', so a reply "a\r\nb"
		// comes back as "a\nb\n".
		String line = reader.readLine();

		while (line != null) {
			buffer.append(line);
			buffer.append('\n');
			line = reader.readLine();
		}

		reader.close();

		return buffer.toString();
	}

	@Override
	public final void execute(RemoteCall call) {
		final PostRequest request = (PostRequest) call;

		try {
			final String url = this.url;
			final byte[] body = this.body;
			final String contentType = this.contentType;
			final Header[] headers = this.headers;

			final HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("Content-Length", body.length + "");

			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					conn.setRequestProperty(null, null);
				}
			}

			conn.setDoOutput(true);
			conn.setDoInput(true);
			try {
			conn.connect();

			final BufferedOutputStream out = new BufferedOutputStream(conn
					.getOutputStream());

			out.write(body);
			out.flush();
			out.close();

			final int code = conn.getResponseCode();

			// Only 200 counts as success; any other code, including other 2xx codes such as 201,
			// goes to fail.
			if (code != 200) {
				request.fail(conn.getResponseCode(), conn.getResponseMessage());
			} else {
				final String reply = readResponse(conn);
				request.setResult(reply);
				request.complete();
			}

			} finally {
				// Runs on every way out of the inner block, including when connect or the write
				// throws, before the outer catch reports the failure.
				conn.disconnect();
			}
		} catch (Exception e) {
			request.fail(-1, e.getMessage());
		}
	}
}
