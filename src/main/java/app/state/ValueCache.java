package app.state;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class ValueCache {
    /**
     * TreeMap iterates entries in key order; the scan poller and the callers' threads share it, so
     * it is synchronized.
     */
    public static Map<String,String> entries = Collections.synchronizedMap(new TreeMap<String, String>());

}
