/*
 * Stand-in for install4j's WinRegistry (install4j's API is served by no registry here, and these
 * machines have no Windows registry). It keeps keys and their values in memory for the life of the
 * JVM, so a value that is set can be read back. Only the members that the licence library calls.
 */
package com.install4j.api.windows;

import java.util.HashMap;
import java.util.Map;

public class WinRegistry {

    private static final Map<String, Map<String, Object>> KEYS = new HashMap<>();

    private static String path(RegistryRoot root, String keyName) {
        return root + "\\" + keyName;
    }

    public static synchronized boolean keyExists(RegistryRoot root, String keyName) {
        return KEYS.containsKey(path(root, keyName));
    }

    public static synchronized boolean createKey(RegistryRoot root, String keyName) {
        KEYS.putIfAbsent(path(root, keyName), new HashMap<>());
        return true;
    }

    public static synchronized boolean setValue(RegistryRoot root, String keyName, String valueName, Object value) {
        Map<String, Object> values = KEYS.get(path(root, keyName));
        if (values == null) {
            return false;
        }
        values.put(valueName, value);
        return true;
    }

    public static synchronized Object getValue(RegistryRoot root, String keyName, String valueName) {
        Map<String, Object> values = KEYS.get(path(root, keyName));
        return values == null ? null : values.get(valueName);
    }
}
