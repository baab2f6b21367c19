/*
 * Tests an HTTP helper against an in-process HttpServer on a free loopback port. The server
 * records the request URI and Content-Encoding, unpacks gzip request bodies, and answers with the
 * body Base64-encoded, or with bigReply when that is set. A URI containing "gzip" makes the server
 * gzip its reply, so both compressed and plain replies are covered. The proxy test points the
 * system http.proxy properties at the same server, which is why seenUri is then the full absolute
 * URL. stopServer clears those properties so they cannot reach later tests.
 */
package com.huawei.updatesdk.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.huawei.updatesdk.sdk.service.context.AppContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private HttpServer server;
    /**
     * Both fields are written on the server thread in handle and read by the test after the
     * blocking call returns.
     */
    private String seenUri;
    private String seenEncoding;
    /**
     * When non-null, this is sent instead of the echoed body. Only the size-limit test sets it.
     */
    private byte[] bigReply;

    @Before
    public void startServer() throws IOException {
        // Gives AppContext the Robolectric application before any request is made.
        AppContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Port 0 lets the OS pick a free port, and local() and the proxy setup read it back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Echoes what it got: a gzip body unpacked, Base64-encoded as the update server replies. */
    private void handle(HttpExchange exchange) throws IOException {
        // The URI is read first because the gzip decision for the reply depends on it.
        seenUri = exchange.getRequestURI().toString();
        seenEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(seenEncoding)) {
            in = new GZIPInputStream(in);
        }
        byte[] body = StubServer.readAll(in);
        // Example: a body of "a=1" goes back as "YT0x", and the tests expect the helper to return
        // "a=1" again.
        byte[] reply = bigReply != null ? bigReply : Base64.encode(body, Base64.NO_WRAP);
        boolean gzip = seenUri.contains("gzip");
        if (gzip) {
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
                out.write(reply);
            }
            reply = packed.toByteArray();
        }
        // The length sent is the size after optional gzip, so a compressed reply declares its
        // packed size.
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String local(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void postDataSendsGzipBodyThroughSystemProxy() throws IOException {
        // With the system proxy pointing here, the absolute URL reaches this server and shows in
        // seenUri exactly as the client sent it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        HttpUtil.HttpResult result = new HttpUtil().postData("http://update.example/check",
                "method=client.updateCheck&ver=2", "UTF-8", "ua");

        assertEquals("http://update.example/check", seenUri);
        assertEquals("gzip", seenEncoding);
        assertEquals("method=client.updateCheck&ver=2", result.getBody());
        // An empty form body must come back as an empty string, not null.
        assertEquals("", new HttpUtil().postData("http://update.example/check", "", "UTF-8", "ua").getBody());
    }

    @Test(expected = MalformedURLException.class)
    public void postDataRejectsBadUrl() throws IOException {
        // A URL without a scheme must make postData throw MalformedURLException.
        new HttpUtil().postData("update.example/check", "a=1", "UTF-8", "ua");
    }

    @Test
    public void postMultipartSendsTextPartsAndFilesAndReadsGzipReply() throws IOException {
        File file = File.createTempFile("upload", ".log");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("log line".getBytes("UTF-8"));
        }

        // "?gzip" makes handle compress the reply. "name=a b&empty" checks that the space is
        // form-encoded as "+" and that a key without "=" still becomes its own part.
        String body = new HttpUtil().postMultipart(local("/upload?gzip"), "name=a b&empty",
                Collections.singletonMap("file", file.getPath()), "ua").getBody();

        assertTrue(body, body.contains("name=\"name\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\na+b\r\n"));
        assertTrue(body, body.contains("name=\"empty\""));
        assertTrue(body, body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        // The file's bytes follow the blank line after the part headers and are followed by a
        // boundary.
        assertTrue(body, body.contains("\r\n\r\nlog line\r\n--"));
        assertTrue(body, body.trim().endsWith("--"));
    }

    @Test
    public void postMultipartDropsReplyOverOneMebibyteAndSurvivesUnreachableServer() throws IOException {
        // Ten bytes over 1 MiB (1048576). The expected empty body shows that such a reply is
        // dropped.
        bigReply = new byte[1048576 + 10];
        Arrays.fill(bigReply, (byte) 'A');
        assertEquals("", new HttpUtil().postMultipart(local("/big"), "", new HashMap<String, String>(), "ua").getBody());

        int closedPort;
        // Binding and then closing a ServerSocket gives a port that is very likely free, so the
        // connection is refused. The helper must then give a null body rather than throw.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(new HttpUtil().postMultipart("http://127.0.0.1:" + closedPort + "/x", "a=1",
                new HashMap<String, String>(), "ua").getBody());
    }

    @Test
    public void parseQueryStringKeepsFirstTwoPiecesAndFirstPosition() {
        // For "a=b=c&d&e=&a=z", the keys keep their first-seen order a, d, e. The second "a"
        // replaces the value with "z", and "d" and "e=" both map to "".
        Map<String, String> map = HttpUtil.parseQueryString("a=b=c&d&e=&a=z");

        assertEquals(Arrays.asList("a", "d", "e"), Arrays.asList(map.keySet().toArray()));
        assertEquals("z", map.get("a"));
        assertEquals("", map.get("d"));
        assertEquals("", map.get("e"));
        // A null query gives an empty map rather than an exception.
        assertTrue(HttpUtil.parseQueryString(null).isEmpty());
    }
}
