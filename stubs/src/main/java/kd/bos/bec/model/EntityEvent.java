// Stand-in for the host platform's business event raised by an entity.
package kd.bos.bec.model;

public class EntityEvent extends KDBizEvent {

    private final String entityNumber;

    public EntityEvent(String eventNumber, String source, String entityNumber) {
        super(eventNumber, source);
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
