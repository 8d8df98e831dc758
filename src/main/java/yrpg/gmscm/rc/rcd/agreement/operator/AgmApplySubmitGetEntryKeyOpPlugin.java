/*
 * After submit, stores on each detail row an entry key made from the rebate expense number, the
 * calculate rule number, the material trade code and the upstream purchaser number, then saves all
 * bills in one update.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

/**
 * 协议申请单提审赋值物料明细key
 */
public class AgmApplySubmitGetEntryKeyOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection entryData = dynamicObject.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
            for (DynamicObject row : entryData) {
                String rebateExpense = row.getString("yrpg_rebate_expense.number");
                // Falls back to the calculate rule's rebate expense when the row has none of its
                // own.
                if (rebateExpense == null) {
                    rebateExpense = row.getString("yrpg_calculate_rule.yrpg_rebate_expense.number");
                }
                String calculateRule = row.getString("yrpg_calculate_rule.number");
                String tradeCode = row.getString("rm_material.trade_code");
                String purUpstream = row.getString("yrpg_pur_upstream.number");
                // The parts are joined with no separator, and a null part becomes the text "null".
                // For example, "R01", "C02", a null trade code and "U3" give "R01C02nullU3".
                String key = rebateExpense + calculateRule + tradeCode + purUpstream;
                row.set("yrpg_entry_key",key);
            }
        }
        SaveServiceHelper.update(dynamicObjects);
    }

    /**
     * Loads all application fields so the nested numbers read above are available.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        List<String> applyFields = GetFieldsHelper.getAllFieldsList("rm_rc_agreement_apply");
        fieldKeys.addAll(applyFields);
    }
}
