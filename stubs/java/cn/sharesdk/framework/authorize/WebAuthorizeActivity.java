// Stand-in for the host framework's login screen: a dialog showing a WebView.
package cn.sharesdk.framework.authorize;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.f;

public class WebAuthorizeActivity implements Handler.Callback {

    protected f helper;
    private AuthorizeListener listener;
    private RegisterView bodyView;
    private Dialog dialog;

    public void setAuthorizeListener(AuthorizeListener l) {
        listener = l;
    }

    public AuthorizeListener getAuthorizeListener() {
        return listener;
    }

    public f getHelper() {
        return helper;
    }

    public Context getContext() {
        return Platform.getContext();
    }

    protected RegisterView getBodyView() {
        return new RegisterView(getContext());
    }

    /** Shows the login view in a dialog, then asks for the authorize url through message 2. */
    public void show(f authHelper) {
        helper = authHelper;
        bodyView = getBodyView();
        bodyView.b().setWebViewClient(helper.getAuthorizeWebviewClient(this));
        dialog = new Dialog(getContext());
        dialog.setContentView(bodyView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        dialog.show();
        new Handler(Looper.getMainLooper(), this).obtainMessage(2, helper.getAuthorizeUrl()).sendToTarget();
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == 2) {
            bodyView.b().loadUrl((String) msg.obj);
            return true;
        }
        return false;
    }

    public void finish() {
        dialog.dismiss();
    }
}
