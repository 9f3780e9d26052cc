package collect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;

public class AbstractEntrySetTest {

    /** The entries of a map, as a map implementation would give them. */
    static class Entries extends AbstractEntrySet {
        final Map<String, Integer> map = new HashMap<>(Map.of("a", 1));

        public int getSize() {
            return map.size();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public Iterator<Map.Entry<?, ?>> iterator() {
            return (Iterator) map.entrySet().iterator();
        }

        public boolean add(Map.Entry<?, ?> entry) {
            throw new UnsupportedOperationException();
        }

        public boolean doContainsEntry(Map.Entry<?, ?> entry) {
            return map.containsKey(entry.getKey()) && Objects.equals(map.get(entry.getKey()), entry.getValue());
        }

        public boolean doRemoveEntry(Map.Entry<?, ?> entry) {
            return doContainsEntry(entry) && map.remove(entry.getKey()) != null;
        }
    }

    @Test
    public void containsAndRemoveGoThroughTheEntryChecks() {
        Entries entries = new Entries();
        assertTrue(entries.contains(Map.entry("a", 1)));
        assertFalse(entries.contains(Map.entry("a", 2)));
        assertFalse(entries.remove(Map.entry("a", 2)));
        assertTrue(entries.remove(Map.entry("a", 1)));
        assertTrue(entries.isEmpty());
    }
}
