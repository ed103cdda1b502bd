package cn.sharesdk.instapaper;

import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDKCallback;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.authorize.AuthorizeListener;

import com.mob.tools.utils.Hashon;

import java.util.ArrayList;
import java.util.HashMap;

/** Instapaper 平台接口，提供根据账号登陆授权以及Instapaper初始化
 * Instapaper platform interface, provides account-based login authorization and initialization of Instapaper*/
public class Instapaper extends Platform {

    public static final String NAME = Instapaper.class.getSimpleName();

    /** 申请应用后获得的Instapaper ConsumerKey
     * The Instapaper ConsumerKey is obtained after applying for the application*/
    private String consumerKey;

    /** 申请应用后获得的Instapaper ConsumerSecret
     * Instapaper ConsumerSecret is obtained after applying for the application*/
    private String consumerSecret;

    /**
     * Reads ConsumerKey and ConsumerSecret from the local developer info. The sort argument is not
     * used here.
     */
    protected void initDevInfo(String sort) {
        consumerKey = getDevinfo("ConsumerKey");
        consumerSecret = getDevinfo("ConsumerSecret");
    }

    public int getPlatformId() {
        return 25;
    }

    public String getName() {
        return NAME;
    }

    public int getVersion() {
        return 1;
    }

    /**
     * Overwrites both keys with values from the network developer info. A request signed
     * afterwards uses whichever pair was set last.
     */
    protected void setNetworkDevinfo() {
        consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
        consumerSecret = getNetworkDevinfo("consumer_secret", "ConsumerSecret");
    }

    /**
     * Shares in two steps. The text first goes through getShortLintk, and the callback then saves
     * a bookmark whose description is that returned text. A failed request, a null response and an
     * answer without a bookmark list are all reported with action 9.
     */
    protected void doShare(final Platform.ShareParams params) {
        final InstapaperApi api = InstapaperApi.getInstance(this);
        ShareSDKCallback<String> cb = new ShareSDKCallback<String>() {

            @Override
            public void onCallback(String t) {
                shareText(t);
            }

            public void shareText(String text) {
                try {
                    // Writes the returned text back into params, so the params attached to the
                    // result hold what was actually sent.
                    params.setText(text);

                    HashMap<String, Object> result;
                    try {
                        result = api.addBookmark(params.getUrl(), params.getTitle(), text);
                    } catch (Throwable t) {
                        if (listener != null) {
                            listener.onError(Instapaper.this, 9, t);
                        }
                        return;
                    }

                    if (result == null) {
                        if (listener != null) {
                            listener.onError(Instapaper.this, 9,
                                    new Throwable("response is null"));
                        }
                        return;
                    }

                    // Only a response that contains a "fakelist" key counts as success. Any other
                    // map is reported as an error, with the map serialised to JSON as the message.
                    if (result.containsKey("fakelist")) {
                        // Attaches the share params to the result so the completion handler
                        // receives them next to the response.
                        result.put("ShareParams", params);
                        if (listener != null) {
                            listener.onComplete(Instapaper.this,
                                    9, result);
                        }
                    } else {
                        if (listener != null) {
                            String resultString = new Hashon().fromHashMap(result);
                            listener.onError(Instapaper.this,
                                    9, new Throwable(resultString));
                        }
                    }
                } catch (Throwable t) {
                    if (listener != null) {
                        listener.onError(Instapaper.this, 9, t);
                    }
                }
            }
        };
        // The callback runs shareText with the text that getShortLintk returns.
        getShortLintk(params.getText(), false, cb);

    }


    /** 执行授权，可以通过SSO和Web的方式之一完成
     * Perform authorization, can be done by SSO and Web mode*/
    protected void doAuthorize(String[] permissions) {
        // The consumer pair must be set on the shared api before authorize. The access token
        // request that follows is signed with it.
        final InstapaperApi api = InstapaperApi.getInstance(this);
        api.saveToken(consumerKey, consumerSecret);

        api.authorize(new AuthorizeListener() {

            // Stores the token pair in db before setting it on the api. checkAuthorize later
            // reloads it from db into the api.
            public void onComplete(Bundle values) {
                String oauth_token = values.getString("oauth_token");
                String oauth_token_secret = values.getString("oauth_token_secret");
                db.putToken(oauth_token);
                db.putTokenSecret(oauth_token_secret);
                api.setAccessToken(oauth_token, oauth_token_secret);

                // Passes control back to the framework with action 1.
                afterRegister(1, null);

            }

            public void onError(Throwable t) {
                if (listener != null) {
                    listener.onError(Instapaper.this, 1, t);
                }
            }

            public void onCancel() {
                if (listener != null) {
                    listener.onCancel(Instapaper.this, 1);
                }
            }

        });
    }

    /** 检查Token是否有效，开发者不需要调用此方法，SDK将根据该方法的返回值是否为true，判断Token是否有效
     * Check whether the token is valid, you do not need to call this method in development
     * @param actionOnInvalid 当Token无效时，可以在这个参数上记录行为意图。在重新授权方法中，将把该值传递回应用
     *                        When token is invalid, you can record the behavior intent on this parameter.
                              The value is passed back to the application in the reauthorization method.
     * @return 授权是否有效 Whether authorized or not*/
    protected boolean checkAuthorize(int action, Object actionOnInvalid) {
        // Even with a valid session, the consumer pair and the stored token pair must be reloaded
        // into the api singleton. If either token part is null, this falls through to a new
        // authorization and returns false.
        if(isAuthValid()) {
            InstapaperApi api = InstapaperApi.getInstance(this);
            api.saveToken(consumerKey, consumerSecret);
            String token = db.getToken();
            String secret = db.getTokenSecret();
            if (token != null && secret != null) {
                api.setAccessToken(token, secret);
                return true;
            }
        }
        // Passes actionOnInvalid on so the pending action can resume after authorization.
        innerAuthorize(action, actionOnInvalid);
        return false;
    }

    /** 关注好友
     * @param account 要关注好友的账号，在socialize的Web后台配置
     *                To focus on the friends account, configure them in the web background*/
    protected void follow(String account) {
        // Following is not supported. The listener gets a cancel with action 6.
        if (listener != null) {
            listener.onCancel(this, 6);
        }
    }

    /** 获取当前用户的同步分享信息列表
     * @param count 请求数据的条数，默认值为20
     *              Management request data of the number of default to 20
     * @param page 返回结果的页码，默认值为1
     *             Management the page number of the returned result, the default to 1
     * @param account 要查询 的账号，Socialize与当前登录用户账号相同时可填写null
     *                To query the account of Socialize and the current login user account is the same can fill null*/
    protected void timeline(int count, int page, String account) {
        // Timeline is not supported. The listener gets a cancel with action 7.
        if (listener != null) {
            listener.onCancel(this, 7);
        }
    }

    /**
     * Friendship queries are not supported, and every one of them returns null.
     */
    @Override
    protected HashMap<String, Object> getFollowings(int count, int page, String account) {
        return null;
    }

    @Override
    protected HashMap<String, Object> getFollowers(int count, int page, String account) {
        return null;
    }

    @Override
    protected HashMap<String, Object> getBilaterals(int count, int page, String account) {
        return null;
    }

    @Override
    protected HashMap<String, Object> filterFriendshipInfo(int page, HashMap<String, Object> res) {
        return null;
    }

    /** 获取某用户的帐号信息
     * @param account 要查询 的账号，Socialize与当前登录用户账号相同时可填null
     *                To query the account of Socialize and the current login user account is the same can fill null*/
    protected void userInfor(String account) {
        final InstapaperApi api = InstapaperApi.getInstance(this);
        try {
            HashMap<String, Object> result = api.verifyCredentials(account);
            // An empty map is handled the same way as no response.
            if (result == null || result.size() <= 0) {
                if (listener != null) {
                    listener.onError(this, 8,
                            new Throwable("response is null"));
                }
                return;
            }

            // Expects the first map entry to be a list whose first element is the user map. Any
            // other shape throws, and the catch below reports it with action 8.
            ArrayList list = (ArrayList) result.entrySet().iterator().next().getValue();
            HashMap user = (HashMap) list.get(0);

            // String.valueOf stores the text "null" when a key is absent.
            db.put("nickname", String.valueOf(user.get("username")));
            db.putUserId(String.valueOf(user.get("user_id")));

            if (listener != null) {
                listener.onComplete(this, 8, result);
            }
        } catch (Throwable t) {
            if (listener != null) {
                listener.onError(this, 8, t);
            }
        }
    }

    /** 获取当前用户的好友列表
     * @param count 请求数据的条数，默认值为20
     *              Management request data of the number of default to 20
     * @param page 返回结果的页码，默认值为1
     *             Management the page number of the returned result, the default to 1
     * @param account 要查询好友的账号，Socialize与当前登录用户账号相同时可填null
     *                To query the account of Socialize and the current login user account is the same can fill null */
    protected void getFriendList(int count, int page, String account) {
        // Friend lists are not supported. The listener gets a cancel with action 2.
        if (listener != null) {
            listener.onCancel(this, 2);
        }
    }

    /**
     * Runs a caller-defined API call and reports every outcome under the caller's actionId.
     */
    @Override
    protected void doCustomerProtocol(String url, String method, int actionId,
                                      HashMap<String, Object> params, HashMap<String, String> filePathes) {

        final InstapaperApi api = InstapaperApi.getInstance(this);
        try {

            HashMap<String, Object> result = api.request(url, method, params, filePathes);
            if (result == null || result.size() <= 0) {
                if (listener != null) {
                    listener.onError(this, actionId, new Throwable("response is null"));
                }
                return;
            }

            // A response holding error_code or error counts as a failure, even though the HTTP
            // call itself returned normally.
            if (result.containsKey("error_code") || result.containsKey("error")) {
                if (listener != null) {
                    String resultString = new Hashon().fromHashMap(result);
                    listener.onError(Instapaper.this, actionId, new Throwable(resultString));
                }
                return;
            }

            if (listener != null) {
                listener.onComplete(this, actionId, result);
            }
        } catch (Throwable t) {
            if (listener != null) {
                listener.onError(this, actionId, t);
            }
        }

    }


    /**
     * 将分享参数和响应数据转换成 {@link f.a} 对象
     */
    protected f.a filterShareContent(Platform.ShareParams params, HashMap<String, Object> result) {
        // Text and url are always filled in. The id and the raw response are set only when result
        // is non-null, and the id becomes "null" text if the key is missing.
        f.a content = new f.a();
        content.b = params.getText();
        content.c.add(params.getUrl());
        if (result != null) {
            content.a = String.valueOf(result.get("id"));
            content.g = result;
        }
        return content;
    }

    public boolean hasShareCallback() {
        return true;
    }


    public static class ShareParams extends Platform.ShareParams {
    }

}
