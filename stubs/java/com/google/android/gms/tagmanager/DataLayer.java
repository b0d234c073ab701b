// Stand-in for Play services' Tag Manager data layer: pushed events stay in memory.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {
    public static final String EVENT_KEY = "event";

    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        return map;
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> e = new HashMap<>(update);
        e.put(EVENT_KEY, eventName);
        events.add(e);
    }

    /** The events pushed so far, oldest first. */
    public List<Map<String, Object>> getEvents() { return new ArrayList<>(events); }
}
