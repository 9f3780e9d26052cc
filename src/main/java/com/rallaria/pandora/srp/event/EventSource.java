package com.rallaria.pandora.srp.event;

/**
 * Names where events come from, e.g. "RecordStatus"; equal names are the same source.
 */
public class EventSource {
    public final String name;

    public EventSource(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventSource && name.equals(((EventSource) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
