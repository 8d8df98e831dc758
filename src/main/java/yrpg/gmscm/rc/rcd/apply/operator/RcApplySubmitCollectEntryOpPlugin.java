/*
 * Rebuilds two summary entry collections on a rebate application bill after submit: one row per
 * material and one row per customer-and-dealer pair. onPreparePropertys makes sure every field of
 * the bill and the entry sequence are loaded. afterExecuteOperationTransaction then clears both
 * summaries and calls mergeMaterial and mergeCustomer for each bill. Each merge groups the detail
 * entries in a HashMap and sums the applied, cited and after-pay amounts, with mergeMaterial also
 * summing quantity. All bills are then saved in one call.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

/**
 * 返利申请单提交：按物料、客户汇总申请分录
 */
public class RcApplySubmitCollectEntryOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject billDynamicObject : dynamicObjects) {
            DynamicObjectCollection settleAskGoods = billDynamicObject.getDynamicObjectCollection("rm_rcd_settle_ask_goods");
            // Both summaries are cleared before they are rebuilt, so resubmitting a bill replaces
            // old totals instead of adding to them.
            settleAskGoods.clear();
            DynamicObjectCollection settleAskCus = billDynamicObject.getDynamicObjectCollection("yrpg_rm_cust_merge_co");
            settleAskCus.clear();
            this.mergeMaterial(billDynamicObject);
            this.mergeCustomer(billDynamicObject);
        }
        // One save covers every bill in the operation after all summaries have been rebuilt.
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * 加载申请单全部字段及分录序号
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loading all fields of rm_rcd_settle_ask ensures that the detail and summary fields read
        // and written later are available on the data entities.
        List<String> settleAskFields = GetFieldsHelper.getAllFieldsList("rm_rcd_settle_ask");
        fieldKeys.addAll(settleAskFields);
        fieldKeys.add("entryentity.seq");
    }

    /**
     * 汇总【返利申请单-物料返利汇总】
     */
    private void mergeMaterial(DynamicObject bill){
        DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (DynamicObject row : entity) {
            Map<String, Object> rowMap = new HashMap<>();
            // Grouping uses the material's id only, so rows with the same material but different
            // customers or prices fall into one summary row.
            long rmMaterial = row.getLong("rm_materialid.id");
            String mapKey = String.valueOf(rmMaterial);
            BigDecimal rmTheApplyRc =row.getBigDecimal("rm_the_apply_rc");
            BigDecimal rmCiteRc = row.getBigDecimal("rm_cite_rc");
            BigDecimal rmAfterPayRc = row.getBigDecimal("rm_after_pay_rc");
            BigDecimal rmQty = row.getBigDecimal("rm_qty");
            // Example: two entries for material 100 with applied amounts 10 and 5 and quantities 2
            // and 3 become one summary row with applied amount 15 and quantity 5.
            if (map.containsKey(mapKey)) {
                Map<String, Object> merged = map.get(mapKey);
                merged.replace("rm_the_apply_rc_a", rmTheApplyRc.add((BigDecimal) merged.get("rm_the_apply_rc_a")));
                merged.replace("rm_cite_rc_a", rmCiteRc.add((BigDecimal) merged.get("rm_cite_rc_a")));
                merged.replace("rm_after_pay_rc_a", rmAfterPayRc.add((BigDecimal) merged.get("rm_after_pay_rc_a")));
                merged.replace("rm_qty_a", rmQty.add((BigDecimal) merged.get("rm_qty_a")));
                map.replace(mapKey, merged);
            } else {
                // The map keys are the summary entry's property names, so the copy loop below can
                // set them by name.
                rowMap.put("rm_materialid_a",rmMaterial);
                rowMap.put("rm_the_apply_rc_a",rmTheApplyRc);
                rowMap.put("rm_cite_rc_a",rmCiteRc);
                rowMap.put("rm_after_pay_rc_a",rmAfterPayRc);
                rowMap.put("rm_qty_a",rmQty);
                map.put(mapKey, rowMap);
            }
        }
        //赋值到【返利申请单-物料返利汇总】
        DynamicObjectCollection settleAskGoods = bill.getDynamicObjectCollection("rm_rcd_settle_ask_goods");
        settleAskGoods.clear();
        // HashMap iteration order decides the order of summary rows, so it does not follow the
        // order of the detail entries.
        for (String key : map.keySet()) {
            DynamicObject entryDynamicObject = settleAskGoods.addNew();
            for (String field : map.get(key).keySet()) {
                entryDynamicObject.set(field, map.get(key).get(field));
            }
        }
    }

    /**
     * 汇总【返利申请单-客户汇总】
     */
    public void mergeCustomer(DynamicObject bill){
        DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (DynamicObject row : entity) {
            Map<String, Object> rowMap = new HashMap<>();
            long rmCustomerId = row.getLong("rm_customerid.id");
            long rmDealer = row.getLong("rm_dealer.id");
            // The key joins the two ids' decimal digits; for example, customer 12 with dealer 34
            // gives "1234".
            String mapKey = String.valueOf(rmCustomerId)+rmDealer;
            BigDecimal rmTheApplyRc =row.getBigDecimal("rm_the_apply_rc");
            BigDecimal rmCiteRc = row.getBigDecimal("rm_cite_rc");
            BigDecimal rmAfterPayRc = row.getBigDecimal("rm_after_pay_rc");
            // Entries with the same key add their three amounts into the first entry's totals;
            // quantity is not summed in this summary.
            if (map.containsKey(mapKey)) {
                Map<String, Object> merged = map.get(mapKey);
                merged.replace("yrpg_apply_mer", rmTheApplyRc.add((BigDecimal) merged.get("yrpg_apply_mer")));
                merged.replace("yrpg_result", rmCiteRc.add((BigDecimal) merged.get("yrpg_result")));
                merged.replace("yrpg_pay_merge", rmAfterPayRc.add((BigDecimal) merged.get("yrpg_pay_merge")));
                map.replace(mapKey, merged);
            } else {
                rowMap.put("yrpg_result_base",rmCustomerId);
                rowMap.put("yrpg_dealer_base",rmDealer);
                rowMap.put("yrpg_apply_mer",rmTheApplyRc);
                rowMap.put("yrpg_result",rmCiteRc);
                rowMap.put("yrpg_pay_merge",rmAfterPayRc);
                map.put(mapKey, rowMap);
            }
        }
        //赋值到【返利申请单-客户汇总】
        DynamicObjectCollection settleAskCus = bill.getDynamicObjectCollection("yrpg_rm_cust_merge_co");
        settleAskCus.clear();
        // Each grouped map becomes one new summary row, with each key used as the field name on
        // that row.
        for (String key : map.keySet()) {
            DynamicObject entryDynamicObject = settleAskCus.addNew();
            for (String field : map.get(key).keySet()) {
                entryDynamicObject.set(field, map.get(key).get(field));
            }
        }
    }
}
