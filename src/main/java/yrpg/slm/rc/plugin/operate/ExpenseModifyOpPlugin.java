/*
 * Before the transaction, the header rebate expense is copied onto every entry row and the bills
 * are saved at once. After the transaction, each bill is reloaded as rm_rcd_settle_ask and the
 * first entry row's rm_src_billid is followed to an rm_rcd_rc_result bill. The settlement's
 * rm_ticket_business is then stamped on every rm_rcd_rc_result_biz row there, and all the result
 * bills are saved in one batch.
 */
package yrpg.slm.rc.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class ExpenseModifyOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * These two keys make the operation load the header and entry rebate fields that the
     * before-hook reads and writes.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yrpg_rebate_expense");
        e.getFieldKeys().add("entryentity.rm_rebate_expense");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill :bills){
            DynamicObjectCollection entityList = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity:entityList){
                entity.set("rm_rebate_expense",bill.getDynamicObject("yrpg_rebate_expense"));
            }
        }
        // The copied values are written here before the operation's own transaction runs.
        SaveServiceHelper.update(bills);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        List<DynamicObject> modifyBills=new ArrayList<>();
        for (DynamicObject bill:bills){
            // Reloading fetches the full settlement, including rm_ticket_business, which the
            // prepared field list does not load.
            bill=BusinessDataServiceHelper.loadSingle(bill.getPkValue(),"rm_rcd_settle_ask");
            DynamicObjectCollection entityList = bill.getDynamicObjectCollection("entryentity");
            // Only the first entry row's source id is used for each bill.
            Long srcBillId=entityList.get(0).getLong("rm_src_billid");
            DynamicObject ticketBill=BusinessDataServiceHelper.loadSingle(srcBillId,"rm_rcd_rc_result");
            DynamicObjectCollection resultList=ticketBill.getDynamicObjectCollection("rm_rcd_rc_result_biz");
            for (DynamicObject result:resultList){
                result.set("yrpg_rm_ticket_business",bill.getDynamicObject("rm_ticket_business"));
            }
            modifyBills.add(ticketBill);
        }
        // All the result bills from the batch are updated in one call.
        SaveServiceHelper.update(modifyBills.toArray(new DynamicObject[0]));
    }
}
