/*
 * Keeps AppEventListener objects in one static HashMap, keyed by name, for the whole life of the
 * process.
 */
package com.alroren.core.listeners;

import java.util.HashMap;
import java.util.Map;

/** App event listeners by name; a new registration replaces the old. */
public class ListenerRegistry {
    private static final Map<String, AppEventListener> listeners = new HashMap<>();

    public static void register(String name, AppEventListener listener) {
        listeners.put(name, listener);
    }
}
