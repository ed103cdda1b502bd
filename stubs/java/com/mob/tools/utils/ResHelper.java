// Stand-in for the host framework's resource and url helper.
package com.mob.tools.utils;

import android.os.Bundle;

import java.net.URLDecoder;

public class ResHelper {

    /** The url's query, decoded, as a Bundle. */
    public static Bundle urlToBundle(String url) {
        Bundle bundle = new Bundle();
        int start = url.indexOf('?');
        if (start >= 0) {
            for (String pair : url.substring(start + 1).split("&")) {
                int eq = pair.indexOf('=');
                try {
                    if (eq > 0) {
                        bundle.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                } catch (Exception e) {
                    // an unreadable pair is skipped
                }
            }
        }
        return bundle;
    }
}
