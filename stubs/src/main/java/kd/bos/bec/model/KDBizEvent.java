// Stand-in for the host platform's business event.
package kd.bos.bec.model;

/**
 * Keeps only an event number and its source, both fixed when the event is made.
 */
public class KDBizEvent {

    private final String eventNumber;
    private final String source;

    public KDBizEvent(String eventNumber, String source) {
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getSource() {
        return source;
    }
}
