/*
 * Sends an HTTP POST from a task's completion callback. create encodes the body and attaches a
 * PostRequest to a new NameTask; when that task calls onFinished, the body is written, a 200
 * response's text goes to setName followed by markRunning, and any other status or exception goes
 * to setResult.
 */
package net.jalvovia;

import app.graphics.texture.Font;
import app.task.CompletionHandler;
import app.task.NameTask;
import app.task.Task;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PostRequest implements CompletionHandler {

	private String	url;

	private byte[]	body;

	private String	contentType;

	private Font[]	headers;

	public PostRequest() {
	}

	private PostRequest(String url, byte[] body, String contentType, Font[] headers) {
		this.url = url;
		this.body = body;
		this.contentType = contentType;
		this.headers = null;
	}

	public static NameTask create( String url, String postData, String contentType ) {
		// getBytes uses the platform default charset, so Content-Length counts these encoded
		// bytes.
		byte[] body = postData.getBytes();
		NameTask loader = new NameTask();
		loader.setCompletionHandler( new PostRequest(url, body, contentType, null) );
		return loader;
	}

	private static String readResponse(HttpURLConnection connection) throws IOException {
		// readLine drops each original line terminator, and every line is re-joined with a single
		// newline.
		StringBuffer response = new StringBuffer();
		String line;

		BufferedReader input = new BufferedReader( new InputStreamReader( connection.getInputStream() ), 1000 );

		try {
			for ( line = input.readLine(); line != null; line = input.readLine() ) {
				response.append( line );
				response.append(
					'\n'
				);
			}
		}
		finally {
			input.close();
		}
		return response.toString();
	}

	@Override
	public final void onFinished( Task task ) {
		NameTask loader = (NameTask) task;
		try {
			String        url         = this.url;
			byte[]        body        = this.body;
			String        contentType = this.contentType;
			Font[] headers     = this.headers;

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("Content-Length", "" + body.length);

			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					conn.setRequestProperty(null, null);
				}
			}

			conn.setDoOutput(true);
			conn.setDoInput(true);

			try {
				conn.connect();
				BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
				try {
					os.write(body);
					os.flush();
				}
				finally {
					os.close();
				}

				// Only exactly 200 counts as success; any other code is reported with its status
				// message.
				if ( conn.getResponseCode() != 200 ) {
					loader.setResult( conn.getResponseCode(), conn.getResponseMessage() );
				}
				else {
					loader.setName(readResponse(conn));
					loader.markRunning();
				}
			}
			finally {
				// Runs whether the exchange succeeded or threw.
				conn.disconnect();
			}
		}
		catch ( Exception e ) {
			// Any failure, such as a malformed URL or an I/O error, reports code -1 with the
			// exception's message, which may be null.
			loader.setResult( -1, e.getMessage() );
		}
	}
}
