// Stand-in for the MAF container's event source: keeps its listeners so that the container
// (container.MafContainer here) can deliver events to them.
package oracle.adfmf.framework.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventSource {
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public List<EventListener> getListeners() {
        return listeners;
    }
}
