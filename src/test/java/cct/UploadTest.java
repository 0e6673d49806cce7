/*
 * Runs CctBackend through MultiCallback with 5 against a local HTTP server. It checks the request
 * the backend sends and the BackendResponse it builds from the reply. serve() records the method,
 * four headers and the gunzipped body of each request into seen. It answers every path with the
 * same gzipped JSON and a Location header, and only the status changes from path to path. upload()
 * sends a batch of two entries and flattens the result to "status redirect wait".
 */
package cct;

import static org.junit.Assert.*;

import app.plugin.MultiCallback;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import payload.BatchRequest;
import requests.RequestHolder;
import transport.BackendResponse;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Six entries per request, in this order: method, Content-Encoding, Content-Type, User-Agent,
     * X-Goog-Api-Key, body. Index 4 is therefore the first request's key.
     */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;

    // Records method, headers and body; "/" answers 200 with a gzip body, "/moved" 302, else 500.
    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestMethod());
            for (String h : List.of("Content-Encoding", "Content-Type", "User-Agent", "X-Goog-Api-Key")) {
                seen.add(ex.getRequestHeaders().getFirst(h));
            }
            seen.add(new String(new GZIPInputStream(ex.getRequestBody()).readAllBytes()));
            String path = ex.getRequestURI().getPath();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(reply)) {
                gz.write("{\"x\":[1],\"nextRequestWaitMillis\":\"5000\"}".getBytes());
            }
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            ex.getResponseHeaders().set("Location", "http://localhost/next");
            ex.sendResponseHeaders(path.equals("/") ? 200 : path.equals("/moved") ? 302 : 500, reply.size());
            ex.getResponseBody().write(reply.toByteArray());
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    // Two log requests, the second with no source and the given event.
    private String upload(String path, String apiKey, Object event) throws IOException {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
        BatchRequest batch = new BatchRequest(List.of(new BatchRequest.LogRequest("a", 1L, Map.of("k", 1)),
                new BatchRequest.LogRequest(null, 2L, event)));
        BackendResponse r = new MultiCallback(new CctBackend(5000), 5).upload(new RequestHolder(url, apiKey, batch));
        return r.status + " " + r.redirect + " " + r.nextRequestWaitMillis;
    }

    @Test
    public void postsGzipJsonAndReadsWaitTime() throws Exception {
        // The wait of 5000 comes from nextRequestWaitMillis in the 200 reply. The byte-array event
        // is expected as a Base64 string, and the null source is left out of the JSON.
        assertEquals("200 null 5000", upload("/", "key1", new byte[] {1, 2}));
        assertEquals(List.of("POST", "gzip", "application/json", "datatransport/3.1.9 android/", "key1",
                "{\"logRequest\":[{\"source\":\"a\",\"requestTimeMs\":1,\"event\":{\"k\":1}},"
                        + "{\"requestTimeMs\":2,\"event\":\"AQI=\"}]}"), seen);
    }

    @Test
    public void statusBranchesAndFailures() throws Exception {
        // On a 302 the Location header becomes the redirect, and the wait is 0 even though the
        // same body says 5000.
        assertEquals("302 http://localhost/next 0", upload("/moved", null, "e"));
        assertNull(seen.get(4)); // no key, no header
        assertEquals("500 null 0", upload("/fail", null, "e"));
        assertEquals("400 null 0", upload("/", null, new Object())); // no encoder for Object
        server.stop(0); // the port is closed now
        // With the server stopped the connection fails, and the backend is expected to report 500
        // rather than throw.
        assertEquals("500 null 0", upload("/", null, "e"));
    }
}
