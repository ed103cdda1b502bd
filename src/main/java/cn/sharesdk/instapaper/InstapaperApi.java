/*
 * A single shared client for the Instapaper REST endpoints that signs each request through
 * oauthHelper and parses JSON replies into maps. Callers set the consumer pair with saveToken and
 * then the user pair with setAccessToken before signed calls; Instapaper.doAuthorize and
 * checkAuthorize follow that order. requestAccessToken posts the username and password in
 * client_auth mode and returns a map holding exactly one of data, status or error.
 * verifyCredentials, addBookmark and request return null when the body is empty. authorize stores
 * the listener and opens InstapaperWebAuthorizeActivity.
 */
package cn.sharesdk.instapaper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.f;
import cn.sharesdk.framework.network.SSDKNetworkHelper;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Hashon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Instapaper 入口
 */
public class InstapaperApi extends f {

    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static InstapaperApi instance;

    private cn.sharesdk.framework.utils.b oauthHelper; //认证辅助类 Authentication assistant class
    private SSDKNetworkHelper networkHelper;
    /**
     * Kept from the latest authorize call and handed out by getAuthorizeListener.
     */
    private AuthorizeListener authorizeListener;

    /**
     * 获取Instapaper API的入口
     */
    public static InstapaperApi getInstance(Platform platform) {
        // Lazy creation means the platform argument only counts on the first call; later calls
        // return the existing instance even if they pass a different platform.
        if (instance == null) {
            instance = new InstapaperApi(platform);
        }
        return instance;
    }

    private InstapaperApi(Platform platform) {
        super(platform);
        oauthHelper = new cn.sharesdk.framework.utils.b();
        networkHelper = SSDKNetworkHelper.getInstance();
    }

    /**
     * 保存授权用的ConsumerKey和ConsumerSecret
     */
    public void saveToken(String consumerKey, String consumerSecret) {
        // Passes the consumer pair with an empty third argument; setAccessToken is expected to
        // follow once a user token exists.
        oauthHelper.a(consumerKey, consumerSecret, "");
    }

    /**
     * 保存用户token和tokenSecret
     */
    public void setAccessToken(String token, String tokenSecret) {
        oauthHelper.a(token, tokenSecret);
    }

    public String getRedirectUri() {
        return "instapaper://none/";
    }

    public String getAuthorizeUrl() {
        return "instapaper://auth/";
    }

    public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(WebAuthorizeActivity activity) {
        // The authorization page uses InstapaperAuthorizeClient, which catches the login form
        // submission instead of following it.
        return new InstapaperAuthorizeClient(activity);
    }

    /**
     * 显示授权页面
     */
    protected void b(AuthorizeListener l) {
        // Stored before the activity is shown, so the listener is already set when the page
        // reports back.
        this.authorizeListener = l;
        InstapaperWebAuthorizeActivity activity = new InstapaperWebAuthorizeActivity();
        activity.setAuthorizeListener(authorizeListener);
        activity.show(this);
    }

    public AuthorizeListener getAuthorizeListener() {
        return authorizeListener;
    }

    public void authorize(AuthorizeListener listener) {
        b(listener);
    }

    public HashMap<String, String> requestAccessToken(String username, String password) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            String url = "https://www.instapaper.com/api/1/oauth/access_token";
            ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
            // The account credentials go as form parameters and are exchanged directly for a token
            // pair; no browser redirect step is involved.
            params.add(new KVPair<String>("x_auth_username", username));
            params.add(new KVPair<String>("x_auth_password", password));
            params.add(new KVPair<String>("x_auth_mode", "client_auth"));
            ArrayList oauthParams = oauthHelper.a(url, params);
            ArrayList headers = oauthHelper.a(oauthParams);

            String res = networkHelper.httpPost(url, params, null, headers,
                    "/api/1/oauth/access_token", b());
            // On success the raw body is kept unparsed under data;
            // InstapaperAuthorizeClient.onComplete later splits it on & and =.
            result.put("data", res);
        } catch (Throwable t) {
            String message = t.getMessage();
            // A message shaped like a JSON object that has a status field becomes a status entry,
            // so the login page can show that code. A message of the form {"status":...} therefore
            // yields status and never error.
            if (message != null && message.startsWith("{\"") && message.endsWith("}")) {
                HashMap<String, Object> messageObject = new Hashon().fromJson(message);
                if (messageObject.containsKey("status")) {
                    result.put("status", String.valueOf(messageObject.get("status")));
                    return result;
                }
            }
            // Every other failure lands here; appending "" turns a null message into the text
            // "null".
            result.put("error", message + "");
        }
        return result;
    }

    public HashMap<String, Object> verifyCredentials(String identify) throws Throwable {
        String url = "https://www.instapaper.com/api/1/account/verify_credentials";
        ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
        ArrayList oauthParams = oauthHelper.b(url, params);
        ArrayList headers = oauthHelper.a(oauthParams);

        String res = networkHelper.httpGet(url, params, headers,
                null, "/api/1/account/verify_credentials", b());

        HashMap<String, Object> result = null;

        // A null or empty body yields null; userInfor reports that as "response is null".
        if (res != null && res.length() > 0) {
            result = new Hashon().fromJson(res);
        }

        return result;
    }

    public HashMap<String, Object> addBookmark(String url, String title, String content) throws Throwable {
        String apiUrl = "https://www.instapaper.com/api/1/bookmarks/add";
        ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
        // The content argument is sent as the description; doShare passes the text returned by
        // getShortLintk.
        params.add(new KVPair<String>("description", content));
        params.add(new KVPair<String>("title", title));
        params.add(new KVPair<String>("url", url));
        ArrayList oauthParams = oauthHelper.a(apiUrl, params);
        ArrayList headers = oauthHelper.a(oauthParams);

        String res = networkHelper.httpPost(apiUrl, params, null, headers,
                "/api/1/bookmarks/add", b());

        HashMap<String, Object> result = null;

        if (res != null && res.length() > 0) {
            result = new Hashon().fromJson(res);
        }

        return result;
    }

    public HashMap<String, Object> request(String url, String method, HashMap<String, Object> params, HashMap<String, String> files) throws Throwable {

        String response = null;
        // A null method returns null before anything is built. A method that is neither GET nor
        // POST also ends with null, because response is never set.
        if (method == null) {
            return null;
        }
        ArrayList<KVPair<String>> requestParams = new ArrayList<KVPair<String>>();
        if (params != null && params.size() > 0) {
            Iterator<Entry<String, Object>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Object> next = iterator.next();
                // Values pass through String.valueOf, so a null value is sent as the text "null".
                requestParams.add(new KVPair<String>(next.getKey(), String.valueOf(next.getValue())));
            }
        }

        ArrayList<KVPair<String>> fileList = null;
        if (files != null && files.size() > 0) {
            fileList = new ArrayList<KVPair<String>>();
            Iterator<Entry<String, String>> iterator = files.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, String> next = iterator.next();
                fileList.add(new KVPair<String>(next.getKey(), next.getValue()));
            }
        }

        // The match ignores case, so "get" and "Get" take this branch too.
        if ("GET".equals(method.toUpperCase())) {
            ArrayList oauthParams = oauthHelper.b(url, requestParams);
            ArrayList headers = oauthHelper.a(oauthParams);
            // This path and the POST path below use a fresh NetworkHelper and not the shared
            // networkHelper, and they pass no path tag.
            response = new NetworkHelper().httpGet(url, requestParams, headers, null);
        } else if ("POST".equals(method.toUpperCase())) {
            ArrayList headers;
            if (files != null && files.size() > 0) {
                // 上传文件时签名不包含表单参数
                ArrayList<KVPair<String>> emptyParams = new ArrayList<KVPair<String>>();
                ArrayList oauthParams = oauthHelper.a(url, emptyParams);
                headers = oauthHelper.a(oauthParams);
                // Drops the element at index 1 of the header list; the list must hold at least two
                // entries or ArrayList.remove throws.
                headers.remove(1);
            } else {
                ArrayList oauthParams = oauthHelper.a(url, requestParams);
                headers = oauthHelper.a(oauthParams);
            }

            // fileList is still null when no files were given, so this becomes a plain form post.
            response = new NetworkHelper().httpPost(url, requestParams, fileList, headers, null);
        }

        HashMap<String, Object> result = null;

        if (response != null && response.length() > 0) {
            result = new Hashon().fromJson(response);
        }

        return result;
    }
}
