/*
 * STAND-IN for the Windows registry (jnacontrib.win32.Registry), a host that can't be had here.
 * Written from its callers in this project: it keeps the values in memory, per root, key path and
 * value name, for the life of the JVM. A value that was never set reads as null.
 */
package jnacontrib.win32;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class Registry {

    /**
     * Only two roots are offered here, while the real enum also offers CLASSES_ROOT and
     * CURRENT_USER.
     */
    public enum REGISTRY_ROOT_KEY {
        LOCAL_MACHINE, USERS
    }

    private static final Map<String, Map<String, String>> keys = new HashMap<>();

    private static String path(REGISTRY_ROOT_KEY root, String key) {
        return root + "\\" + key;
    }

    public static synchronized String getStringValue(REGISTRY_ROOT_KEY root, String key, String value)
            throws UnsupportedEncodingException {
        Map<String, String> values = keys.get(path(root, key));
        return values == null ? null : values.get(value);
    }

    public static synchronized void setStringValue(REGISTRY_ROOT_KEY root, String key, String name, String value)
            throws UnsupportedEncodingException {
        keys.computeIfAbsent(path(root, key), k -> new HashMap<>()).put(name, value);
    }

    public static synchronized boolean valueExists(REGISTRY_ROOT_KEY root, String key, String value) {
        Map<String, String> values = keys.get(path(root, key));
        return values != null && values.containsKey(value);
    }

    public static synchronized void deleteValue(REGISTRY_ROOT_KEY root, String key, String value) {
        Map<String, String> values = keys.get(path(root, key));
        if (values != null) {
            values.remove(value);
        }
    }

    public static synchronized void createKey(REGISTRY_ROOT_KEY root, String parent, String name) {
        keys.computeIfAbsent(path(root, parent + "\\" + name), k -> new HashMap<>());
    }
}
