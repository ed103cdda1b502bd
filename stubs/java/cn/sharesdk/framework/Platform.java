// Stand-in for the host framework's platform base class: the members the plug-in calls and the host's entry points.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public abstract class Platform {

    private static Context context;

    protected PlatformActionListener listener;
    protected PlatformDb db;
    private HashMap<String, Object> devInfo = new HashMap<String, Object>();
    private Object pendingJob;

    /** The host's start: keeps the app Context, opens the platform's db and reads the developer info. */
    public void init(Context appContext, HashMap<String, Object> developerInfo) {
        context = appContext;
        devInfo = developerInfo;
        db = new PlatformDb(appContext, getName());
        initDevInfo(getName());
        setNetworkDevinfo();
    }

    public static Context getContext() {
        return context;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void authorize() {
        innerAuthorize(1, null);
    }

    public void share(ShareParams params) {
        act(9, () -> doShare(params));
    }

    public void showUser(String account) {
        act(8, () -> userInfor(account));
    }

    public void followFriend(String account) {
        act(6, () -> follow(account));
    }

    public void getTimeLine(int count, int page, String account) {
        act(7, () -> timeline(count, page, account));
    }

    public void listFriend(int count, int page, String account) {
        act(2, () -> getFriendList(count, page, account));
    }

    public void customerProtocol(String url, String method, int action, HashMap<String, Object> params,
            HashMap<String, String> files) {
        act(action, () -> doCustomerProtocol(url, method, action, params, files));
    }

    private void act(int action, Runnable job) {
        if (checkAuthorize(action, job)) {
            job.run();
        }
    }

    protected String getDevinfo(String key) {
        Object value = devInfo.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /** No network developer info here: the local value stands. */
    protected String getNetworkDevinfo(String netKey, String localKey) {
        return getDevinfo(localKey);
    }

    /** No link shortener here: the text comes back unchanged. */
    protected void getShortLintk(String text, boolean flag, ShareSDKCallback<String> cb) {
        cb.onCallback(text);
    }

    /**
     * The token is valid here whenever it is non-empty, with no expiry check, whereas ShareSDK's
     * own platform also treats a token whose stored expiry time has passed as invalid.
     */
    public boolean isAuthValid() {
        String token = db.getToken();
        return token != null && token.length() > 0;
    }

    protected void innerAuthorize(int action, Object extra) {
        pendingJob = extra;
        doAuthorize(null);
    }

    /** After a login: runs the action that waited for it, or reports the login itself. */
    protected void afterRegister(int action, Object extra) {
        Object job = pendingJob;
        pendingJob = null;
        if (job instanceof Runnable) {
            ((Runnable) job).run();
        } else if (listener != null) {
            listener.onComplete(this, 1, null);
        }
    }

    protected abstract void initDevInfo(String sort);

    protected abstract void setNetworkDevinfo();

    public abstract String getName();

    public abstract int getPlatformId();

    protected abstract boolean checkAuthorize(int action, Object actionOnInvalid);

    protected abstract void doAuthorize(String[] permissions);

    protected abstract void doShare(ShareParams params);

    protected abstract void userInfor(String account);

    protected abstract void follow(String account);

    protected abstract void timeline(int count, int page, String account);

    protected abstract void getFriendList(int count, int page, String account);

    protected abstract void doCustomerProtocol(String url, String method, int actionId,
            HashMap<String, Object> params, HashMap<String, String> filePathes);

    protected abstract HashMap<String, Object> getFollowings(int count, int page, String account);

    protected abstract HashMap<String, Object> getFollowers(int count, int page, String account);

    protected abstract HashMap<String, Object> getBilaterals(int count, int page, String account);

    protected abstract HashMap<String, Object> filterFriendshipInfo(int page, HashMap<String, Object> res);

    public static class ShareParams {
        private String text;
        private String url;
        private String title;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
