package rtc.optional.voice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named events with any number of listeners each.
 */
public class EventEmitter {

    public interface Listener {
        void onEvent(Object... args);
    }

    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    public EventEmitter on(String event, Listener listener) {
        listeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(listener);
        return this;
    }

    public EventEmitter off() {
        listeners.clear();
        return this;
    }

    /** Calls every listener of the event, in the order they were added. */
    public EventEmitter emit(String event, Object... args) {
        List<Listener> list = listeners.get(event);
        if (list != null) {
            for (Listener l : list) {
                l.onEvent(args);
            }
        }
        return this;
    }
}
