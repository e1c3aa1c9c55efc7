// Stand-in for the app's content server: a small HTTP server on 127.0.0.1 that serves the JSON
// feeds, files and pages of stubs/content, computing each answer from that data and the request.
package com.bradabex.ttb.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Rules:
 * - "{base}" in a JSON file becomes this server's address as the request named it;
 * - a JSON object with an "items" list keeps the items whose text contains "query" (ignoring
 *   case) and, for a parameter named as an item field, those whose field equals it; with a page
 *   size "count" it
 *   answers the 1-based "page" and fills "page" and "total";
 * - /media/NAME redirects (absolute Location) to files/NAME, or to the web player's page
 *   player/NAME.html on http://localhost:PORT;
 * - anything else is the file itself.
 */
public class ContentServer {

    public static final int PORT = 18089;

    private final HttpServer server;
    private final File root;
    private final ObjectMapper mapper = new ObjectMapper();

    public ContentServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Serves stubs/content of the project folder (the working folder of Maven's runs). */
    public static ContentServer start() throws IOException {
        ContentServer contentServer = new ContentServer(new File("stubs/content"), PORT);
        contentServer.server.start();
        return contentServer;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("content server on http://127.0.0.1:" + PORT + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            params.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + PORT) + "/";

        if (path.startsWith("/media/")) {
            String name = path.substring("/media/".length());
            String location = null;
            if (new File(root, "files/" + name).isFile()) {
                location = base + "files/" + name;
            } else if (new File(root, "player/" + name + ".html").isFile()) {
                location = "http://localhost:" + server.getAddress().getPort() + "/player/" + name + ".html";
            }
            if (location == null) {
                send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }

        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.endsWith(".json")) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
            Object json = mapper.readValue(text, Object.class);
            if (json instanceof Map && ((Map<?, ?>) json).get("items") instanceof List) {
                json = select((Map<String, Object>) json, params);
            }
            send(exchange, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(json));
        } else {
            send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
        }
    }

    private Map<String, Object> select(Map<String, Object> feed, Map<String, String> params) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>(feed);
        List<Map<String, Object>> items = new ArrayList<>();
        String query = params.get("query");
        List<Map<String, Object>> all = (List<Map<String, Object>>) feed.get("items");
        for (Map<String, Object> item : all) {
            boolean keep = query == null || mapper.writeValueAsString(item).toLowerCase().contains(query.toLowerCase());
            for (Map.Entry<String, String> param : params.entrySet()) {
                boolean isField = all.stream().anyMatch(other -> other.containsKey(param.getKey()));
                if (isField && !param.getValue().equals(String.valueOf(item.get(param.getKey())))) {
                    keep = false;
                }
            }
            if (keep) {
                items.add(item);
            }
        }
        if (feed.get("count") instanceof Number) {
            int count = ((Number) feed.get("count")).intValue();
            int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
            int from = Math.min(items.size(), (page - 1) * count);
            answer.put("page", page);
            answer.put("total", items.size());
            items = items.subList(from, Math.min(items.size(), from + count));
        }
        answer.put("items", items);
        return answer;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String contentType(String path) {
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".pdf")) return "application/pdf";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".wav")) return "audio/wav";
        if (path.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
