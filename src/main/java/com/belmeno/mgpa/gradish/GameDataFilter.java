package com.belmeno.mgpa.gradish;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game data the vendor must not get, from the cloud's {"<key>": [values]}; a key with an empty
 * list is dropped whatever its value.
 */
public class GameDataFilter {
    private final Map<String, Set<String>> filtered = new HashMap<>();

    /**
     * Returns false for a null or empty object.
     */
    public boolean parseFilter(JSONObject filter) {
        if (filter == null || filter.length() <= 0) {
            return false;
        }
        Iterator<String> keys = filter.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Set<String> values = new HashSet<>();
            JSONArray array = filter.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                values.add(array.optString(i));
            }
            filtered.put(key, values);
        }
        return true;
    }

    public boolean isFiltered(String key, String value) {
        Set<String> values = filtered.get(key);
        return values != null && (values.isEmpty() || values.contains(value));
    }
}
