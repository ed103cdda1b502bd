// Stand-in for the Instapaper API server (xAuth tokens, bookmarks, the user), on 127.0.0.1. It knows one consumer
// and the accounts in stubs/instapaper-accounts.properties, and checks every request's OAuth signature.
package stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plays the Instapaper API over plain HTTP on a loopback port, and holds every issued token and
 * added bookmark only in memory, so all of them are lost when the server stops; one synchronized
 * handler serves every request.
 */
public class InstapaperServer {

    private final String consumerKey;
    private final String consumerSecret;
    private final Properties accounts = new Properties();
    private final Map<String, String[]> tokens = new HashMap<>(); // token -> {secret, username}
    private final Map<String, Integer> userIds = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> bookmarks = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private int nextBookmarkId = 1;

    public InstapaperServer(String consumerKey, String consumerSecret) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        try (InputStream in = new FileInputStream("stubs/instapaper-accounts.properties")) {
            accounts.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The origin to give as network.server. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String path = ex.getRequestURI().getPath();
            List<String[]> signed = new ArrayList<>();
            parse(ex.getRequestURI().getRawQuery(), signed);
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> values = new HashMap<>();
            if (type.startsWith("multipart/form-data")) {
                multipart(raw, type.substring(type.indexOf("boundary=") + 9), values);
            } else {
                parse(raw, signed);
            }
            for (String[] p : signed) {
                values.put(p[0], p[1]);
            }
            String user = verify(ex.getRequestMethod(), path, signed, ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null || (user.isEmpty() && !path.equals("/api/1/oauth/access_token"))) {
                status = 401;
                body = error(401, "Invalid signature or token");
            } else if (path.equals("/api/1/oauth/access_token")) {
                String name = values.get("x_auth_username");
                String password = name == null ? null : accounts.getProperty(name);
                if (password == null || !password.equals(values.get("x_auth_password"))) {
                    status = 401;
                    body = "Invalid xAuth credentials.";
                } else {
                    String token = hex();
                    String secret = hex();
                    tokens.put(token, new String[] {secret, name});
                    body = "oauth_token=" + token + "&oauth_token_secret=" + secret;
                }
            } else if (path.equals("/api/1/account/verify_credentials")) {
                Map<String, Object> u = new LinkedHashMap<>();
                u.put("type", "user");
                // User ids are numbered 1, 2, 3 in the order that usernames first reach this call,
                // and are not taken from any real account.
                u.put("user_id", userIds.computeIfAbsent(user, k -> userIds.size() + 1));
                u.put("username", user);
                body = List.of(u);
            } else if (path.equals("/api/1/bookmarks/add")) {
                String url = values.get("url");
                if (url == null || url.isEmpty()) {
                    status = 400;
                    body = error(1240, "Invalid URL specified");
                } else {
                    Map<String, Object> b = new LinkedHashMap<>();
                    b.put("type", "bookmark");
                    b.put("bookmark_id", nextBookmarkId++);
                    b.put("url", url);
                    b.put("title", values.getOrDefault("title", ""));
                    b.put("description", values.getOrDefault("description", ""));
                    bookmarks.computeIfAbsent(user, k -> new ArrayList<>()).add(b);
                    body = List.of(b);
                }
            } else if (path.equals("/api/1/bookmarks/list")) {
                // Every parameter, such as limit or folder_id, is ignored here, and the caller
                // gets all of that user's bookmarks in the order they were added.
                body = bookmarks.getOrDefault(user, new ArrayList<>());
            } else {
                status = 404;
                body = error(404, "Not found");
            }
        } catch (Exception e) {
            status = 500;
            body = error(500, String.valueOf(e));
        }
        byte[] out = (body instanceof String ? (String) body : json.writeValueAsString(body)).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static List<Map<String, Object>> error(int code, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("type", "error");
        e.put("error_code", code);
        e.put("message", message);
        return List.of(e);
    }

    /** The request's user ("" without a token), or null when the consumer, token or signature is wrong. */
    private String verify(String method, String path, List<String[]> signed, String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> oauth = new HashMap<>();
        List<String[]> pairs = new ArrayList<>();
        for (String item : authorization.substring(6).split(",")) {
            String[] kv = item.trim().split("=", 2);
            String value = URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8);
            oauth.put(kv[0], value);
            if (!kv[0].equals("oauth_signature")) {
                pairs.add(new String[] {enc(kv[0]), enc(value)});
            }
        }
        String[] token = oauth.containsKey("oauth_token") ? tokens.get(oauth.get("oauth_token")) : new String[] {"", ""};
        if (token == null || !consumerKey.equals(oauth.get("oauth_consumer_key"))) {
            return null;
        }
        for (String[] p : signed) {
            pairs.add(new String[] {enc(p[0]), enc(p[1])});
        }
        pairs.sort((x, y) -> x[0].equals(y[0]) ? x[1].compareTo(y[1]) : x[0].compareTo(y[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] p : pairs) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
        }
        String base = method + "&" + enc("https://www.instapaper.com" + path) + "&" + enc(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(token[0])).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
        byte[] given = Base64.getDecoder().decode(String.valueOf(oauth.get("oauth_signature")));
        return MessageDigest.isEqual(expected, given) ? token[1] : null;
    }

    private static void parse(String form, List<String[]> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.add(new String[] {URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""});
        }
    }

    /** Each part's content (a file's too) becomes its field's value. */
    private static void multipart(String raw, String boundary, Map<String, String> into) {
        for (String part : raw.split("--" + boundary)) {
            int headEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headEnd < 0 || name < 0 || name > headEnd) {
                continue;
            }
            String content = part.substring(headEnd + 4, part.length() - 2);
            into.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private String hex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
