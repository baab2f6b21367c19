/*
 * Stand-in for the site's web server (hosts api.host.example, site.example, app.example and the
 * update server), on the JDK's own HTTP server. The app reaches it as its HTTP proxy
 * (http.proxyHost/http.proxyPort), so no URL in the app changes. Answers come from the data files
 * under stubs/data and from its own state: an applaud changes the count it reports next.
 *
 * JSON replies: {"success": true|false, "msg": "...", "data": ..., "list": [...], "hasmore": bool}.
 * Update-server replies are that JSON as Base64 text, the update SDK's reply encoding.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServer [-Dexec.args=PORT]
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class StubServer {
    private final File data;
    private final HttpServer server;
    private final JSONArray ads;
    private final JSONArray contents;
    private final JSONObject site;

    public StubServer(int port) throws IOException {
        data = new File(System.getProperty("stubs.data", "stubs/data"));
        ads = JSON.parseArray(read("ads.json"));
        contents = JSON.parseArray(read("contents.json"));
        site = JSON.parseObject(read("site.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server and points this JVM's HTTP proxy setting at it. */
    public static StubServer startAsProxy(int port) throws IOException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        stub.server.start();
        System.out.println("stub server on 127.0.0.1:" + stub.port() + " (use it as the HTTP proxy)");
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } else if (!pair.isEmpty()) {
                    map.put(pair, "");
                }
            }
        }
        return map;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        JSONObject reply = new JSONObject();
        reply.put("success", true);
        if (path.equals("/mag/operative/v1/ad/listNotEndByPlace") && params.getOrDefault("place", "").isEmpty()) {
            reply.put("success", false);
            reply.put("msg", "no place given");
        } else if (path.equals("/mag/operative/v1/ad/listNotEndByPlace")) {
            long now = System.currentTimeMillis() / 1000;
            JSONArray list = new JSONArray();
            for (Object o : ads) {
                JSONObject ad = (JSONObject) o;
                long end = ad.getLongValue("end_time");
                if (ad.getString("place").equals(params.get("place")) && (end == 0 || end > now)) {
                    list.add(ad);
                }
            }
            reply.put("list", list);
        } else if (path.equals("/mag/circle/v1/show/contentAddApplaud") || path.equals("/mag/circle/v1/show/contentCancelApplaud")) {
            JSONObject item = content(params.get("content_id"));
            boolean add = path.endsWith("AddApplaud");
            if (item == null || item.getBooleanValue("is_applaud") == add) {
                reply.put("success", false);
                reply.put("msg", item == null ? "no such content" : "already " + (add ? "applauded" : "cancelled"));
            } else {
                item.put("is_applaud", add);
                item.put("applaud_count", item.getIntValue("applaud_count") + (add ? 1 : -1));
                reply.put("data", item.getIntValue("applaud_count"));
            }
        } else if (path.equals("/mag/circle/v1/show/showList")) {
            int page = Math.max(1, parse(params.get("p"), 1));
            int step = Math.max(1, parse(params.get("step"), 10));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * step; i < Math.min(contents.size(), page * step); i++) {
                list.add(contents.get(i));
            }
            reply.put("list", list);
            reply.put("hasmore", page * step < contents.size());
        } else if (path.equals("/mag/circle/v1/show/contentDetail")) {
            JSONObject item = content(params.get("id"));
            reply.put("success", item != null);
            reply.put("data", item);
        } else if (path.equals("/mag/cloud/cloud/getUnionToken")) {
            reply.put("data", site.getString("union_token"));
        } else if (path.startsWith("/pic/")) {
            File file = new File(data, path.substring(1));
            send(exchange, file.isFile() ? 200 : 404, "image/png", file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            return;
        } else if (path.startsWith("/updatesdk/")) {
            reply.put("data", path.endsWith("/check") ? site.getJSONObject("update") : body.length);
            reply.put("request", path.endsWith("/check") ? form(new String(body, StandardCharsets.UTF_8)) : null);
            send(exchange, 200, "text/plain", Base64.getEncoder().encode(reply.toJSONString().getBytes(StandardCharsets.UTF_8)));
            return;
        } else {
            String name = path.substring(path.lastIndexOf('/') + 1);
            File page = new File(data, "pages/" + (name.isEmpty() ? "index" : name) + ".html");
            if (!page.isFile()) {
                page = new File(data, "pages/index.html");
            }
            String html = read("pages/" + page.getName()).replace("{path}", path)
                    .replace("{query}", String.valueOf(exchange.getRequestURI().getQuery()));
            if (!params.containsKey("html_response_json")) {
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply.put("data", html);
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The applaud count it reports for a content now. */
    public synchronized int applaudCount(String id) {
        return content(id).getIntValue("applaud_count");
    }

    private JSONObject content(String id) {
        for (Object o : contents) {
            if (String.valueOf(((JSONObject) o).get("id")).equals(id)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static int parse(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
