// Stand-in for the host framework's share record.
package cn.sharesdk.framework.a.b;

import java.util.ArrayList;
import java.util.HashMap;

public class f {

    public static class a {
        public String a;
        public String b;
        public ArrayList<String> c = new ArrayList<String>();
        public HashMap<String, Object> g;
    }
}
