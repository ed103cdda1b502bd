// Stand-in for the host framework's HTTP client. The system property network.server, when set, sends each
// request to that origin instead, path and query kept.
package com.mob.tools.network;

import com.mob.tools.utils.Hashon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class NetworkHelper {

    /** Timeouts of a call; null keeps the defaults. */
    public static class NetworkTimeOut {
    }

    /**
     * The timeout argument is ignored in this stub, since NetworkTimeOut carries no fields and the
     * connection keeps HttpURLConnection's defaults, while MobTools' NetworkHelper applies the
     * connect and read timeouts given in it.
     */
    public String httpGet(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> headers,
            NetworkTimeOut timeout) throws Throwable {
        String query = encode(values);
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return send("GET", url, headers, null, null);
    }

    /** An urlencoded POST, or a multipart one when file pairs (field, path) are given. */
    public String httpPost(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> files,
            ArrayList<KVPair<String>> headers, NetworkTimeOut timeout) throws Throwable {
        if (files == null) {
            return send("POST", url, headers, "application/x-www-form-urlencoded", encode(values).getBytes("UTF-8"));
        }
        String boundary = "----" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (KVPair<String> value : values) {
            part(body, boundary, "name=\"" + value.name + "\"", value.value.getBytes("UTF-8"));
        }
        for (KVPair<String> file : files) {
            File f = new File(file.value);
            part(body, boundary, "name=\"" + file.name + "\"; filename=\"" + f.getName() + "\"", Files.readAllBytes(f.toPath()));
        }
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return send("POST", url, headers, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    private static void part(ByteArrayOutputStream body, String boundary, String disposition, byte[] content) throws Throwable {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        body.write("\r\n".getBytes("UTF-8"));
    }

    private static String encode(ArrayList<KVPair<String>> values) throws Throwable {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (KVPair<String> value : values) {
                sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(value.name, "UTF-8"))
                        .append('=').append(URLEncoder.encode(value.value, "UTF-8"));
            }
        }
        return sb.toString();
    }

    /** Status 300 and above throws, with {"error": body, "status": code} as the message. */
    private static String send(String method, String url, ArrayList<KVPair<String>> headers, String type,
            byte[] body) throws Throwable {
        String server = System.getProperty("network.server");
        if (server != null && server.length() > 0) {
            url = server + new URL(url).getFile();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (type != null) {
            conn.setRequestProperty("Content-Type", type);
        }
        if (headers != null) {
            for (KVPair<String> header : headers) {
                conn.setRequestProperty(header.name, header.value);
            }
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body);
        }
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String res = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        if (status >= 300) {
            HashMap<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("error", res);
            error.put("status", status);
            throw new Throwable(new Hashon().fromHashMap(error));
        }
        return res;
    }
}
