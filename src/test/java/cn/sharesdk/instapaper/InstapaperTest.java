package cn.sharesdk.instapaper;

import static cn.sharesdk.instapaper.InstapaperExample.await;
import static cn.sharesdk.instapaper.InstapaperExample.loginView;
import static cn.sharesdk.instapaper.InstapaperExample.page;
import static cn.sharesdk.instapaper.InstapaperExample.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.InstapaperServer;

@RunWith(RobolectricTestRunner.class)
public class InstapaperTest {

    private static InstapaperServer server;
    private final InstapaperExample.Recorder recorder = new InstapaperExample.Recorder();
    private Instapaper platform;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new InstapaperServer(InstapaperExample.KEY, InstapaperExample.SECRET);
        }
        System.setProperty("network.server", server.origin());
        platform = InstapaperExample.start(recorder);
    }

    /** Submits the login form and waits for a callback or an error page. */
    private WebView login(String username, String password) throws Exception {
        WebView view = loginView();
        submit(view, username, password);
        await(() -> !recorder.events.isEmpty() || shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return view;
    }

    @Test
    public void loginStoresTokenAndWrongPasswordKeepsUsername() throws Exception {
        platform.authorize();
        WebView view = login("bob@example.com", "wrong");
        assertTrue(page(view), page(view).contains("status 401"));
        assertTrue(page(view).contains("value=\"bob@example.com\""));
        assertEquals(List.of(), recorder.events);

        submit(view, "bob@example.com", "builder42");
        await(() -> !recorder.events.isEmpty());
        assertEquals(List.of("onComplete 1"), recorder.events);
        assertNotNull(platform.getDb().getToken());
        assertNotNull(platform.getDb().getTokenSecret());
    }
}
