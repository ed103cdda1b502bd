/*
 * Checks the Instapaper platform under Robolectric against a local InstapaperServer. It covers
 * login with a wrong and then a right password, sharing with and without a stored token, and user
 * info. It also covers custom calls by GET, by POST with a file and by PUT, the unsupported
 * actions, and login failures. Each test gets a fresh platform and Recorder from setUp, while one
 * server serves the whole class. Assertions compare the recorder's event list using the action ids
 * 1 login, 9 share, 8 user, 6 follow, 7 timeline and 2 friends.
 */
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

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.InstapaperServer;

@RunWith(RobolectricTestRunner.class)
public class InstapaperTest {

    private static final String API = "https://www.instapaper.com/api/1/";

    /**
     * Static so that one server is created once and reused by every test, along with whatever
     * state it keeps.
     */
    private static InstapaperServer server;
    private final InstapaperExample.Recorder recorder = new InstapaperExample.Recorder();
    private Instapaper platform;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new InstapaperServer(InstapaperExample.KEY, InstapaperExample.SECRET);
        }
        // Reset for every test because network.server is a global property and loginErrorPaths
        // points it at a closed port.
        System.setProperty("network.server", server.origin());
        platform = InstapaperExample.start(recorder);
    }

    /** Submits the login form and waits for a callback or an error page. */
    private WebView login(String username, String password) throws Exception {
        WebView view = loginView();
        submit(view, username, password);
        // A successful login gives onComplete 1, while a failed one gives an error page and no
        // callback; either ends the wait.
        await(() -> !recorder.events.isEmpty() || shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return view;
    }

    @Test
    public void loginStoresTokenAndWrongPasswordKeepsUsername() throws Exception {
        platform.authorize();
        WebView view = login("bob@example.com", "wrong");
        // The page is passed as the assertion message, so a failure shows what was actually
        // rendered.
        assertTrue(page(view), page(view).contains("status 401"));
        assertTrue(page(view).contains("value=\"bob@example.com\""));
        assertEquals(List.of(), recorder.events);

        // Resubmitting on the same view works because the error page carries the same form, with
        // the same action and hidden field.
        submit(view, "bob@example.com", "builder42");
        await(() -> !recorder.events.isEmpty());
        assertEquals(List.of("onComplete 1"), recorder.events);
        // The token and secret reach the platform's db only after the successful login.
        assertNotNull(platform.getDb().getToken());
        assertNotNull(platform.getDb().getTokenSecret());
    }

    /** Logs alice in and forgets the login's callback. */
    private void loggedIn() throws Exception {
        platform.authorize();
        login("alice", "wonderland");
        // Clearing drops onComplete 1 so that later assertions see only the action under test.
        recorder.events.clear();
    }

    private static Instapaper.ShareParams params(String url) {
        Instapaper.ShareParams params = new Instapaper.ShareParams();
        params.setUrl(url);
        params.setTitle("Title of " + url);
        params.setText("Text of " + url);
        return params;
    }

    /** The first item of the answer's list. */
    private Map<?, ?> first() {
        // Reads the latest onComplete result, so it must be called right after the action of
        // interest; the answers come as a list under fakelist.
        return (Map<?, ?>) ((List<?>) recorder.result.get("fakelist")).get(0);
    }

    @Test
    public void shareSavesBookmarkAndEmptyUrlFails() throws Exception {
        loggedIn();
        // nanoTime makes the url unique, so a bookmark left by another test on the shared server
        // cannot match by accident.
        String url = "https://example.org/" + System.nanoTime();
        platform.share(params(url));
        // Checked without await, so share reports to the listener before it returns.
        assertEquals(List.of("onComplete 9"), recorder.events);
        assertEquals(url, first().get("url"));
        assertEquals("Title of " + url, first().get("title"));
        // The share text is saved as the bookmark's description.
        assertEquals("Text of " + url, first().get("description"));

        platform.customerProtocol(API + "bookmarks/list", "POST", 100, null, null);
        // Index 1 because events still holds the share's onComplete 9 at index 0.
        assertEquals("onComplete 100", recorder.events.get(1));
        assertTrue(recorder.result.get("fakelist").toString().contains(url));

        // An empty url is rejected and shows up as onError 9 at index 2.
        platform.share(params(""));
        assertEquals("onError 9", recorder.events.get(2));
    }

    @Test
    public void shareWithoutTokenLogsInFirst() throws Exception {
        // With no token, the share waits behind the login. Once the login completes, the share
        // runs in its place, so only onComplete 9 is reported and the login's onComplete 1 never
        // is.
        platform.share(params("https://example.org/pending"));
        login("alice", "wonderland");
        assertEquals(List.of("onComplete 9"), recorder.events);
        assertEquals("https://example.org/pending", first().get("url"));
    }

    @Test
    public void showUserStoresNicknameAndId() throws Exception {
        loggedIn();
        platform.showUser(null);
        assertEquals(List.of("onComplete 8"), recorder.events);
        assertEquals("alice", platform.getDb().get("nickname"));
        // Compared as a string because the db stores only strings, while the JSON answer's id may
        // be a number.
        assertEquals(String.valueOf(first().get("user_id")), platform.getDb().get("userid"));
    }

    @Test
    public void customProtocolGetsPostsFilesAndRefusesPut() throws Exception {
        loggedIn();
        platform.customerProtocol(API + "account/verify_credentials", "GET", 101, null, null);
        assertEquals("alice", first().get("username"));

        // Sent as a multipart file part named description, so the saved bookmark's description is
        // the file's content.
        File file = File.createTempFile("note", ".txt");
        Files.writeString(file.toPath(), "from a file");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", "https://example.org/file");
        HashMap<String, String> files = new HashMap<String, String>();
        files.put("description", file.getPath());
        platform.customerProtocol(API + "bookmarks/add", "POST", 102, params, files);
        assertEquals("from a file", first().get("description"));

        // PUT gets no answer and fails with "response is null", as the last two assertions check.
        platform.customerProtocol(API + "bookmarks/list", "PUT", 103, null, null);
        assertEquals(List.of("onComplete 101", "onComplete 102", "onError 103"), recorder.events);
        assertEquals("response is null", recorder.error.getMessage());
    }

    @Test
    public void unsupportedActionsCancel() throws Exception {
        loggedIn();
        platform.followFriend("someone");
        platform.getTimeLine(20, 1, null);
        platform.listFriend(20, 1, null);
        // The events come in call order, and each action is cancelled before the next one starts.
        assertEquals(List.of("onCancel 6", "onCancel 7", "onCancel 2"), recorder.events);
    }

    @Test
    public void loginErrorPaths() throws Exception {
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // login request meets Connection refused and shows it on the error page.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        System.setProperty("network.server", "http://127.0.0.1:" + socket.getLocalPort());
        platform.authorize();
        WebView view = login("alice", "wonderland");
        assertTrue(page(view), page(view).contains("Connection refused"));
        assertEquals(List.of(), recorder.events);

        ((InstapaperAuthorizeClient) shadowOf(view).getWebViewClient()).onComplete("denied");
        assertEquals(List.of("onError 1"), recorder.events);

        // A second authorize opens a new dialog; cancelling it goes through the dialog's cancel
        // listener and gives onCancel 1.
        platform.authorize();
        loginView();
        ShadowDialog.getLatestDialog().cancel();
        // Dialog.cancel posts its cancel message rather than calling the listener at once, so the
        // looper has to run before onCancel arrives.
        await(() -> recorder.events.size() > 1);
        assertEquals(List.of("onError 1", "onCancel 1"), recorder.events);
    }
}
