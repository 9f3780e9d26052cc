/*
 * Holds integer keys parsed from a JSON array and answers membership queries; until parseKeys
 * succeeds, containsKey returns false for every key.
 */
package com.belmeno.mgpa.gradish;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class KeyFilter {
    private List keys;

    public boolean parseKeys(JSONArray keys) {
        if (keys == null || keys.length() <= 0) {
            return false;
        }
        this.keys = new ArrayList();
        for (int i = 0; i < keys.length(); i++) {
            // optInt yields 0 for an entry that is not numeric, so such entries make key 0 match.
            this.keys.add(keys.optInt(i));
        }
        return true;
    }

    public boolean containsKey(int key) {
        if (this.keys != null) {
            return this.keys.contains(key);
        }
        return false;
    }
}
