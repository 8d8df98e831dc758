// Stand-in for the host platform's event before a toolbar item's click.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }
}
