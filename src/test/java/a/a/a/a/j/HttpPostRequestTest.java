/*
 * Checks the POST request task against a throwaway HttpServer on 127.0.0.1. serve starts the
 * server, whose one handler copies the request's Content-Type and body into received and answers
 * with the chosen status and an echo of the body. Each test calls serve first, builds the request
 * from the returned URL, runs it and then inspects both the task and received; stop shuts the
 * server down after every test.
 */
package a.a.a.a.j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.social.task.PostRequest;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import net.jalvovia.HttpMethod;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpPostRequestTest {
    private HttpServer server;
    /**
     * Slot 0 gets the Content-Type and slot 1 the body, both written by the server's handler.
     */
    private final String[] received = new String[2];

    /** Serves one path on 127.0.0.1 that records the POST and answers with the given status. */
    private String serve(final int status) throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/svc", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Copies the body one byte at a time until read returns -1 at its end.
            for (int b; (b = in.read()) >= 0; ) body.write(b);
            received[1] = body.toString("UTF-8");
            byte[] reply = ("got " + received[1]).getBytes("UTF-8");
            // Headers must go out before the body, and the exact reply length tells the client
            // where the body ends.
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/svc";
    }

    @After
    public void stop() {
        // server stays null if a test failed before serve ran; stop(0) closes without waiting.
        if (server != null) server.stop(0);
    }

    @Test
    public void postHandsBackTheReply() throws Exception {
        PostRequest request = HttpPostRequest.create(serve(200), "<envelope/>", HttpMethod.POST);
        // run is called on the test thread, so the result and received are set once it returns.
        request.run();
        assertTrue(request.isSuccess());
        assertEquals("got <envelope/>\n", request.getResult());
        assertEquals("<envelope/>", received[1]);
        assertEquals(HttpMethod.POST, received[0]);
    }

    @Test
    public void non200AnswerFailsWithItsCode() throws Exception {
        PostRequest request = HttpPostRequest.create(serve(500), "<envelope/>", HttpMethod.POST);
        request.run();
        assertFalse(request.isSuccess());
        assertTrue(request.isFinished());
        assertEquals(500, request.getErrorCode());
    }
}
