/*
 * Drives the Instapaper platform end to end under Robolectric. It initialises the platform with a
 * consumer pair and opens the login dialog, then fills and submits the form the way a browser
 * would. After waiting for either a callback or an error page, it calls share, showUser,
 * filterShareContent, a custom protocol call and the three other actions in turn. Recorder
 * collects every listener callback, and its events list is what the waiting loops poll. The static
 * helpers are shared with InstapaperTest, and network.server must be set before any request so the
 * HTTP client talks to the local InstapaperServer.
 */
package cn.sharesdk.instapaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.authorize.RegisterView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.InstapaperServer;

/** The host's part: runs each action of the plug-in against the API stand-in, with the input given as
 * -Dusername, -Dpassword, -Durl, -Dtitle and -Dtext, and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class InstapaperExample {

    static final String KEY = "example-consumer-key";
    static final String SECRET = "example-consumer-secret";

    /** Prints every callback and keeps it. */
    static class Recorder implements PlatformActionListener {
        /**
         * Appended in callback order, so tests compare the whole list and clear it between steps.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * Only the latest onComplete result is kept; each later success overwrites it.
         */
        HashMap<String, Object> result;
        Throwable error;

        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            add("onComplete " + action, res);
            result = res;
        }

        public void onError(Platform platform, int action, Throwable t) {
            add("onError " + action, t.getMessage());
            error = t;
        }

        public void onCancel(Platform platform, int action) {
            add("onCancel " + action, "");
        }

        /**
         * Synchronized so that appends from callbacks on different threads do not interleave.
         */
        private synchronized void add(String event, Object detail) {
            events.add(event);
            System.out.println(event + " " + detail);
        }
    }

    /**
     * init opens the db from the application context and reads ConsumerKey and ConsumerSecret. The
     * listener is set afterwards, and it must be in place before any action because every result
     * goes to it.
     */
    static Instapaper start(Recorder recorder) {
        Instapaper platform = new Instapaper();
        HashMap<String, Object> devInfo = new HashMap<String, Object>();
        devInfo.put("ConsumerKey", KEY);
        devInfo.put("ConsumerSecret", SECRET);
        platform.init(RuntimeEnvironment.getApplication(), devInfo);
        platform.setPlatformActionListener(recorder);
        return platform;
    }

    /** The login dialog's WebView, once its page is loaded. */
    static WebView loginView() {
        // Idling runs the queued message that loads the authorize url, so the dialog's WebView has
        // its page before anything reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the login one only if no other dialog opened since authorize; the
        // first child of its content frame is the RegisterView.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return ((RegisterView) content.getChildAt(0)).b();
    }

    /** The page shown: the error page when there is one, else the login page. */
    static String page(WebView view) {
        // Once any loadDataWithBaseURL has happened, it wins over loadData, even if a loadData
        // came later.
        if (shadowOf(view).getLastLoadDataWithBaseURL() != null) {
            return shadowOf(view).getLastLoadDataWithBaseURL().data;
        }
        return shadowOf(view).getLastLoadData().data;
    }

    /** Submits the page's form as a browser would: its action, hidden fields, username and password. */
    static void submit(WebView view, String username, String password) throws Exception {
        String html = page(view);
        // Only the first action attribute counts; a page without one makes group(1) throw
        // IllegalStateException.
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
        action.find();
        StringBuilder url = new StringBuilder(action.group(1));
        // Matches inputs written as type, then name, then an optional value, in that attribute
        // order. The submit input has no name and so is never sent. Text and password inputs take
        // the given credentials, and every other input keeps its value attribute, as the hidden
        // ID_SIGN does.
        Matcher input = Pattern.compile("<input type=\"(\\w+)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?").matcher(html);
        while (input.find()) {
            String type = input.group(1);
            String value = type.equals("text") ? username : type.equals("password") ? password : input.group(3);
            url.append(url.indexOf("?") < 0 ? "?" : "&").append(input.group(2)).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        // The url goes straight to the WebViewClient, as a navigation would; the return value is
        // ignored, and nothing is loaded into the WebView by this call itself.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url.toString());
    }

    /** Idles the main looper until done says so (10 s at most). */
    static void await(BooleanSupplier done) throws Exception {
        // 500 rounds of a 20 ms sleep followed by a looper idle. On timeout it returns without
        // throwing, so callers must check the outcome themselves.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        InstapaperServer server = new InstapaperServer(KEY, SECRET);
        // Set before start so that every request of the platform goes to the local server's
        // origin, with path and query kept.
        System.setProperty("network.server", server.origin());
        Recorder recorder = new Recorder();
        Instapaper platform = start(recorder);

        platform.authorize();
        WebView view = loginView();
        System.out.println("Login page: " + page(view));
        submit(view, System.getProperty("username", ""), System.getProperty("password", ""));
        // The wait ends on any callback, success or error, or on an error page. If neither came,
        // the branch below treats the run as a failed login as well.
        await(() -> !recorder.events.isEmpty() || shadowOf(view).getLastLoadDataWithBaseURL() != null);
        if (recorder.events.isEmpty()) {
            // Pulls the text of the error paragraph up to the next tag; when no such paragraph is
            // found, the whole page is printed instead.
            Matcher error = Pattern.compile("class=\"error\"[^>]*>([^<]*)").matcher(page(view));
            System.out.println("Login failed: " + (error.find() ? error.group(1) : page(view)));
            server.stop();
            return;
        }

        Instapaper.ShareParams params = new Instapaper.ShareParams();
        params.setUrl(System.getProperty("url", ""));
        params.setTitle(System.getProperty("title", ""));
        params.setText(System.getProperty("text", ""));
        platform.share(params);
        // Kept aside because showUser's onComplete will overwrite recorder.result.
        HashMap<String, Object> shared = recorder.result;

        platform.showUser(null);
        System.out.println("nickname=" + platform.getDb().get("nickname") + " userid=" + platform.getDb().get("userid"));

        f.a content = platform.filterShareContent(params, shared);
        System.out.println("Share record: id=" + content.a + " text=" + content.b + " urls=" + content.c + " raw=" + content.g);

        // 100 is a caller-chosen action id that comes back unchanged in the callback.
        platform.customerProtocol("https://www.instapaper.com/api/1/bookmarks/list", "POST", 100, null, null);
        // These three actions have no Instapaper counterpart and end in onCancel, as
        // InstapaperTest checks.
        platform.followFriend(null);
        platform.getTimeLine(20, 1, null);
        platform.listFriend(20, 1, null);
        server.stop();
    }
}
