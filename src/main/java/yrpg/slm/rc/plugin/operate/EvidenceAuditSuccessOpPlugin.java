/*
 * After the operation's transaction, marks each settlement bill named by an evidence bill's
 * yrpg_textfield by setting yrpg_is_evidence_op to true, then updates all marked bills in one
 * call.
 */
package yrpg.slm.rc.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class EvidenceAuditSuccessOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Only yrpg_textfield is requested, since it is the one field read from the operated bills.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yrpg_textfield");
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        List<DynamicObject> settleBills = new ArrayList<>();
        for(DynamicObject bill : bills){
            String billno = bill.getString("yrpg_textfield");
            // loadSingle returns null when no bill has that number; such a bill is skipped.
            DynamicObject settleBill = BusinessDataServiceHelper.loadSingle("rm_rcd_settle_ask", "billno,yrpg_is_evidence_op", new QFilter[]{new QFilter("billno", "=", billno)});
            if (settleBill == null) {
                continue;
            }
            settleBill.set("yrpg_is_evidence_op",true);
            settleBills.add(settleBill);
        }
        // One update covers every settlement bill found; evidence bills whose number matched
        // nothing add nothing to the array.
        SaveServiceHelper.update(settleBills.toArray(new DynamicObject[0]));

    }

}
