/*
 * Runs the local login page inside the authorization web view. When the page navigates to a URL
 * that carries the marker, loading stops, the u and p query values are read, and
 * requestAccessToken runs off the UI thread. If the call fails, the login page is rebuilt with the
 * error or status and the entered username. If it succeeds, the activity closes and the
 * form-encoded body is parsed into a Bundle for the listener.
 */
package cn.sharesdk.instapaper;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/** InstapaperAuthorizeClient认证Client类，继承于{@link cn.sharesdk.framework.authorize.b}
 * InstapaperAuthorizeClient authenticates the Client class, inherited from {@link cn.sharesdk.framework.authorize.b}*/
public class InstapaperAuthorizeClient extends cn.sharesdk.framework.authorize.b {

    public InstapaperAuthorizeClient(WebAuthorizeActivity activity) {
        super(activity);
    }

    /** 覆盖WebViewClient的shouldOverrideUrlLoading方法
     * Covering the shouldOverrideUrlLoading method of WebViewClient*/
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // Only URLs containing this marker count as a login submission; any other URL gets the
        // default handling.
        if (url.contains("ID_SIGN=OWELJSFPWECSFEW")) {
            view.stopLoading();

            Bundle b = ResHelper.urlToBundle(url);
            String username = b.getString("u");
            String password = b.getString("p");
            loginAndLoad(view, username, password);

            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    public void onComplete(String res ) {
           // For example "oauth_token=A&oauth_token_secret=B" yields two entries. A piece without
           // "=" is skipped, and "k=a=b" stores only "a", because just the second field is kept.
           String[] rets = res.split("&");
        Bundle values = new Bundle();
        for (String ret : rets) {
            if (ret != null) {
                String[] keyValues = ret.split("=");
                if (keyValues.length >= 2) {
                    values.putString(keyValues[0], keyValues[1]);
                }
            }
        }
        // A body with no key=value pair is reported as an error carrying an empty Throwable.
        if (values.size() <= 0) {
            if (listener != null) {
                listener.onError(new Throwable());
            }
            return;
        }
        if (listener != null) {
            listener.onComplete(values);
        }
    }

    public void loginAndLoad(final WebView webView, final String username, final String password) {
        new AsyncTask<String, Void, HashMap<String, String>>() {
            protected HashMap<String, String> doInBackground(String... params) {
                InstapaperApi api = InstapaperApi.getInstance(activity.getHelper().getPlatform());
                // The network call runs on a background thread; onPostExecute then updates the web
                // view on the UI thread.
                return api.requestAccessToken(username, password);
            }

            protected void onPostExecute(HashMap<String, String> res) {
                handleResult(res);
            }

            protected void handleResult(HashMap<String, String> res) {
                String html;
                // error is checked before status, and -1 stands in as the status for a plain error
                // message.
                if(res.containsKey("error")){
                    html = AuthorizePageBuilder.getLoginPageWithError(activity.getContext(), -1, res.get("error"), username);
                    webView.loadDataWithBaseURL("/", html, "text/html", "UTF-8", null);
                } else if(res.containsKey("status")){
                    int status = Integer.valueOf(res.get("status"));
                    html = AuthorizePageBuilder.getLoginPageWithError(activity.getContext(), status, null, username);
                    webView.loadDataWithBaseURL("/", html, "text/html", "UTF-8", null);
                } else {
                    String data = res.get("data");
                    // The activity is finished before onComplete runs, so the listener is called
                    // after the page has closed.
                    activity.finish();
                    onComplete(data);
                }
            }

        }.execute(username, password);
    }

}
