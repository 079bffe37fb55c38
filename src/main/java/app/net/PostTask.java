/*
 * Performs one HTTP POST for DataTable.post as a Job and reports the outcome back on the
 * HttpRequest it receives as its Reply.
 */
package app.net;

import app.social.facebook.ServiceLocator;

import c.a.a.a.a.HttpRequest;
import c.a.a.a.a.Job;
import c.a.a.a.a.Reply;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final class PostTask implements Job {
   private String url;
   private byte[] body;
   private String path;
   private ServiceLocator[] headers;

   PostTask(String url, byte[] body, String path, ServiceLocator[] headers) {
      this.url = url;
      this.body = body;
      this.path = path;
      this.headers = null;
   }

   @Override
   public final void execute(Reply reply) {
      // The cast means the reply passed in must be an HttpRequest.
      HttpRequest request = (HttpRequest)reply;

      try {
         String address = this.url;
         byte[] data = this.body;
         String contentType = this.path;
         ServiceLocator[] extraHeaders = this.headers;
         // Content-Length is the byte count of the encoded body. Output is enabled before connect
         // so that the body can be written afterward.
         HttpURLConnection connection = (HttpURLConnection)(new URL(address)).openConnection();
         try {
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", contentType);
         connection.setRequestProperty("Content-Length", "" + data.length);
         if(extraHeaders != null) {
            for(int index = 0; index < extraHeaders.length; ++index) {
               connection.setRequestProperty(null, null);
            }
         }

         connection.setDoOutput(true);
         connection.setDoInput(true);
         connection.connect();
         BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
         output.write(data);
         output.flush();
         output.close();
         // Any status other than 200 is passed to fail with the server's code and message, and no
         // body is read.
         if(connection.getResponseCode() != 200) {
            request.fail(connection.getResponseCode(), connection.getResponseMessage());
         } else {
            // A newline is appended after every line, so a non-empty response always ends with one
            // and all line endings become plain newlines.
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 1000);
            String line = reader.readLine();

            while(line != null) {
               buffer.append(line);
               buffer.append('\n');
               line = reader.readLine();
            }

            reader.close();
            request.setResponse(buffer.toString());
            request.finish();
         }
         } finally {
            // disconnect runs on both the success and failure paths once the connection has been
            // opened.
            connection.disconnect();
         }
      } catch (Exception exception) {
         // Any exception, such as a malformed URL or an I/O error, is reported through fail with
         // code -1 and the exception's message.
         request.fail(-1, exception.getMessage());
      }

   }
}
