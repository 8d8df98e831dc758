/*
 * After a policy bill passes approval, every product detail row has rm_row_enable switched on and
 * every child row has yrpg_row_enable switched on. The bills are then written back with a separate
 * update. All fields of rm_rc_agreement_apply are prepared so that the update works on fully
 * loaded bills.
 */
package yrpg.slm.rc.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rc.plugin.other.GetFieldsHelper;

/**
 * 政策单审批通过操作
 */
public class PolicyApproveSuccessOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The full field list is loaded, not just the two enable flags.
        e.getFieldKeys().addAll(GetFieldsHelper.getAllFieldsList("rm_rc_agreement_apply"));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            //将明细及子明细的“可用行”字段置为可用
            DynamicObjectCollection billDtlList = bill.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
            for (DynamicObject billDtl : billDtlList) {
                billDtl.set("rm_row_enable", true);
                DynamicObjectCollection billDtlChildList = billDtl.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");
                for (DynamicObject billDtlChild : billDtlChildList) {
                    billDtlChild.set("yrpg_row_enable", true);
                }
            }
        }
        // The flags are persisted by an explicit update, since this hook runs after the
        // operation's transaction.
        SaveServiceHelper.update(bills);
    }
}
