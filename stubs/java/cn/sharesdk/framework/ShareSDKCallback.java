// Stand-in for the host framework's one-value callback.
package cn.sharesdk.framework;

public interface ShareSDKCallback<T> {

    void onCallback(T t);
}
