/*
 * Each time a bill's data is loaded, clears yrpg_cur_first_char and yrpg_cur_result_char on every
 * row of entryentity, so these per-row values start empty on each opening.
 */
package yrpg.slm.rc.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.plugin.Plugin;

public class EvidenceSetEmptyBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection entryentity=this.getModel().getEntryEntity("entryentity");
        for(int i=0;i<entryentity.size();i++){
            this.getModel().setValue("yrpg_cur_first_char",null,i);
            this.getModel().setValue("yrpg_cur_result_char",null,i);
        }
    }
}
