// Stand-in for the host framework's OAuth 1.0a signer (HMAC-SHA1).
package cn.sharesdk.framework.utils;

import com.mob.tools.network.KVPair;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class b {

    private final SecureRandom random = new SecureRandom();
    private String consumerKey;
    private String consumerSecret;
    private String callback;
    private String token;
    private String tokenSecret;

    /** Sets the consumer pair and the callback url (none when empty). */
    public void a(String consumerKey, String consumerSecret, String callback) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.callback = callback;
    }

    /** Sets the access token pair. */
    public void a(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /** The oauth parameters, signature included, for a POST of params. */
    public ArrayList<KVPair<String>> a(String url, ArrayList<KVPair<String>> params) throws Throwable {
        return sign("POST", url, params);
    }

    /** The oauth parameters, signature included, for a GET of params. */
    public ArrayList<KVPair<String>> b(String url, ArrayList<KVPair<String>> params) throws Throwable {
        return sign("GET", url, params);
    }

    /** The request headers: 0 the Authorization, 1 the urlencoded Content-Type. */
    public ArrayList<KVPair<String>> a(ArrayList<KVPair<String>> oauthParams) throws Throwable {
        StringBuilder sb = new StringBuilder("OAuth ");
        for (KVPair<String> p : oauthParams) {
            sb.append(sb.length() > 6 ? ", " : "").append(encode(p.name)).append("=\"").append(encode(p.value)).append('"');
        }
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("Authorization", sb.toString()));
        headers.add(new KVPair<String>("Content-Type", "application/x-www-form-urlencoded"));
        return headers;
    }

    private ArrayList<KVPair<String>> sign(String method, String url, ArrayList<KVPair<String>> params) throws Throwable {
        ArrayList<KVPair<String>> oauth = new ArrayList<KVPair<String>>();
        if (callback != null && callback.length() > 0) {
            oauth.add(new KVPair<String>("oauth_callback", callback));
        }
        oauth.add(new KVPair<String>("oauth_consumer_key", consumerKey));
        oauth.add(new KVPair<String>("oauth_nonce", Long.toHexString(random.nextLong())));
        oauth.add(new KVPair<String>("oauth_signature_method", "HMAC-SHA1"));
        oauth.add(new KVPair<String>("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        if (token != null && token.length() > 0) {
            oauth.add(new KVPair<String>("oauth_token", token));
        }
        oauth.add(new KVPair<String>("oauth_version", "1.0"));

        // Base string: method, url and the encoded oauth and request parameters, sorted by name, then value
        ArrayList<String[]> pairs = new ArrayList<String[]>();
        for (KVPair<String> p : oauth) {
            pairs.add(new String[] {encode(p.name), encode(p.value)});
        }
        for (KVPair<String> p : params) {
            pairs.add(new String[] {encode(p.name), encode(p.value)});
        }
        pairs.sort((x, y) -> x[0].equals(y[0]) ? x[1].compareTo(y[1]) : x[0].compareTo(y[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] p : pairs) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
        }
        String base = method + "&" + encode(url) + "&" + encode(normalized.toString());
        String key = encode(consumerSecret) + "&" + encode(tokenSecret);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
        oauth.add(new KVPair<String>("oauth_signature", signature));
        return oauth;
    }

    private static String encode(String s) throws Throwable {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
