// Stand-in for the host framework's WebViewClient base of the login page.
package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

public class b extends WebViewClient {

    protected WebAuthorizeActivity activity;
    protected AuthorizeListener listener;

    public b(WebAuthorizeActivity activity) {
        this.activity = activity;
        this.listener = activity.getAuthorizeListener();
    }
}
