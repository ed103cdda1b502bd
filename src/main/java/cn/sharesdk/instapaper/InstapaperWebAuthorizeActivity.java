/*
 * Authorization screen that keeps the body view's WebView. When told to load the authorize
 * address, it shows the login page from AuthorizePageBuilder instead of loading that address.
 * Other load requests are passed to the superclass.
 */
package cn.sharesdk.instapaper;

import android.os.Message;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.RegisterView;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

/** InstapaperWebAuthorizeActivity 授权界面，继承于{@link WebAuthorizeActivity}
 * InstapaperWebAuthorizeActivity authorization interface, inherited from {@link WebAuthorizeActivity}*/
public class InstapaperWebAuthorizeActivity extends WebAuthorizeActivity {

    private WebView webView;

    protected RegisterView getBodyView() {
        RegisterView rv = super.getBodyView();
        // Captured here so handleMessage and getWebView can reach it; the field stays null until
        // getBodyView has run.
        webView = rv.b();
        return rv;
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2: {
                // msg.obj 为待加载的地址，授权地址时改为加载本地登录页
                String res = (String) msg.obj;
                if (helper.getAuthorizeUrl().equals(res)) {
                    String data = AuthorizePageBuilder.getLoginPage(getContext());
                    webView.loadData(data, "text/html; charset=UTF-8", null);
                    return true;
                } else {
                    return super.handleMessage(msg);
                }
            }
        }

        // Messages other than 2 return false here and never reach the superclass handleMessage.
        return false;
    }


    public WebView getWebView() {
        return webView;
    }
}
