// Stand-in for the host framework's authorize helper.
package cn.sharesdk.framework;

import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

public abstract class f {

    private final Platform platform;

    public f(Platform platform) {
        this.platform = platform;
    }

    public Platform getPlatform() {
        return platform;
    }

    /** The platform id, handed to the network helper. */
    protected int b() {
        return platform.getPlatformId();
    }

    public abstract String getAuthorizeUrl();

    public abstract cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(WebAuthorizeActivity activity);
}
