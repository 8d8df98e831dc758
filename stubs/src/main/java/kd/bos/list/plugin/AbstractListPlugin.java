// Stand-in for the host platform's list plug-in: a form plug-in of a list view, which hears its
// toolbar's clicks and may change the parameters of a bill the list shows.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.standin.FormView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((FormView) getView()).getSelectedRows();
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
