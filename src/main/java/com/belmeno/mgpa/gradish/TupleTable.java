/*
 * Parses a JSON object of tuple entries into a map keyed by each JSON key. Each key packs an id,
 * name, type and level separated by pipes, and each value is an object of string fields. A lookup
 * returns the field map of one entry by its full key, not by the name part.
 */
package com.belmeno.mgpa.gradish;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class TupleTable {
    public HashMap entries;


    /**
     * The returned map is the entry's own values map. The result is null for an unknown key or
     * before any parse.
     */
    public HashMap getEntryValues(String name) {
        if(entries != null && entries.containsKey(name)) {
            TupleEntry entry = (TupleEntry)entries.get(name);
            if(entry != null) {
                return entry.values;
            }
        }
        return null;
    }

    public boolean parseEntries(JSONObject jsonEntries) {
        try {
            // The map is replaced before parsing, so earlier entries are lost even when this call
            // fails. A null argument throws here and returns false with an empty map.
            entries = new HashMap();
            Iterator iter = jsonEntries.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                TupleEntry entry = new TupleEntry();
                // Entries whose key fails to parse are skipped. For example,
                // {"1|a|2|3":{"k":"v"},"bad":{}} keeps only the first entry, because
                // parseInt("bad") throws.
                if(entry.parse(key, jsonEntries.getJSONObject(key))) {
                    entries.put(key, entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // True only when at least one entry survived; input that is present but all bad yields
        // false.
        if(entries.size() > 0) {
            return true;
        }

        return false;
    }

    public static class TupleEntry {
        int id;
        String name;
        int type;
        int level;
        HashMap values;

        boolean parse(String info, JSONObject jsonInfo) {
            try {
                // key format: "id|name|type|level"
                String[] fields = info.split("\\|");
                id = Integer.parseInt(fields[0]);
                name = fields[1];
                type = Integer.parseInt(fields[2]);
                level = Integer.parseInt(fields[3]);

                Iterator iter = jsonInfo.keys();
                values = new HashMap();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = jsonInfo.getString(key);
                    values.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }
}
