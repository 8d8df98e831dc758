// Stand-in for the host platform's business event subscriber; the host's own handling of an
// event answers nothing.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    default Object handleEvent(KDBizEvent evt) {
        return null;
    }
}
