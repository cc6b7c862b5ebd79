/*
 * Keeps one process-wide map from key to WeatherDataListener; synchronized methods let
 * registration and lookup come from different threads.
 */
package listener;

import java.util.HashMap;
import java.util.Map;

/** Routes task results to the listener registered under a key; a new registration replaces the old. */
public class ListenerRegistry {
    private static final ListenerRegistry INSTANCE = new ListenerRegistry();
    private final Map<String, WeatherDataListener> listeners = new HashMap<>();

    public static ListenerRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * There is no removal, so a listener stays held until the same key is registered again.
     */
    public synchronized void register(WeatherDataListener listener, String key) {
        listeners.put(key, listener);
    }

    public synchronized WeatherDataListener getListener(String key) {
        return listeners.get(key);
    }
}
