package app.state;

import java.util.Map;
import java.util.TreeMap;

public class ValueCache {
    /**
     * TreeMap iterates entries in key order and is not synchronized.
     */
    public static Map<String,String> entries = new TreeMap<String, String>();

}
