package app.face.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * process-wide string store
 */
public class PrefStore {

    private static final Map<String, String> values = new ConcurrentHashMap<>();

    // a null value removes the key
    public static void putString(String key, String value) {
        // ConcurrentHashMap rejects null values, so a null becomes a removal instead.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
