// Stand-in for the host framework's login view: a frame holding a WebView.
package cn.sharesdk.framework.authorize;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class RegisterView extends FrameLayout {

    private final WebView webView;

    public RegisterView(Context context) {
        super(context);
        webView = new WebView(context);
        addView(webView);
    }

    public WebView b() {
        return webView;
    }
}
