// Stand-in for the MAF container's event: what the container delivers to an EventListener.
package oracle.adfmf.framework.event;

public class Event {
    private final String payload;

    public Event(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
