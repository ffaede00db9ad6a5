// Stand-in for the MAF container's EventSourceFactory: one event source per name.
package oracle.adfmf.framework.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventSourceFactory {
    private static final Map<String, EventSource> SOURCES = new ConcurrentHashMap<String, EventSource>();

    public static EventSource getEventSource(String name) {
        return SOURCES.computeIfAbsent(name, n -> new EventSource());
    }
}
