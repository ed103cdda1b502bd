// Stand-in for the host framework's network helper; the name and id of each call feed the host's statistics, not kept here.
package cn.sharesdk.framework.network;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;

import java.util.ArrayList;

public class SSDKNetworkHelper extends NetworkHelper {

    private static SSDKNetworkHelper instance;

    public static SSDKNetworkHelper getInstance() {
        if (instance == null) {
            instance = new SSDKNetworkHelper();
        }
        return instance;
    }

    public String httpGet(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> headers,
            NetworkTimeOut timeout, String name, int platformId) throws Throwable {
        return httpGet(url, values, headers, timeout);
    }

    public String httpPost(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> files,
            ArrayList<KVPair<String>> headers, String name, int platformId) throws Throwable {
        return httpPost(url, values, files, headers, null);
    }
}
