/*
 * After the operation's transaction, copies the calculation, calculation basis, rebate mode type,
 * benchmark date and rebate expense references from each detail row's calculate rule onto fields
 * of that row, then saves all bills in one update.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 协议申请单保存赋值配置基础资料
 */
public class AgmApplySaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
       for (DynamicObject dynamicObject : dynamicObjects) {
           boolean importData = dynamicObject.getBoolean("yrpg_import_data");
           importData = true;
           if (importData) {
               DynamicObjectCollection entryData = dynamicObject.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
               for (DynamicObject row : entryData) {
                   // A detail row without a calculate rule keeps its existing values.
                   DynamicObject calculateRule = row.getDynamicObject("yrpg_calculate_rule");

                   if (calculateRule!=null) {
                       DynamicObject calculation = calculateRule.getDynamicObject("rm_rc_calculation");
                       DynamicObject calcBasis = calculateRule.getDynamicObject("rm_rc_calcu_basis");
                       DynamicObject rbModeType = calculateRule.getDynamicObject("rm_rc_rb_mode_type");
                       DynamicObject benchmarkDate = calculateRule.getDynamicObject("yrpg_rc_benchmark_date");
                       DynamicObject rebateExpense = calculateRule.getDynamicObject("yrpg_rebate_expense");

                       // Each value is copied only when it is set on the rule. A reference that is
                       // empty on the rule leaves the row's current value in place.
                       if (calculation!=null) {
                           // Sets the target by primary key value rather than by the object
                           // itself.
                           row.set("yrpg_calculation",calculation.getPkValue());
                       }
                       if (calcBasis!=null) {
                           row.set("yrpg_calcu_basis",calcBasis.getPkValue());
                       }
                       if (rbModeType!=null) {
                           row.set("yrgp_rb_mode_type",rbModeType.getPkValue());
                       }
                       if (benchmarkDate!=null) {
                           row.set("yrpg_benchmark_date",benchmarkDate.getPkValue());
                       }
                       if (rebateExpense!=null) {
                           row.set("yrpg_rebate_expense",rebateExpense.getPkValue());
                       }
                   }

               }
           }
       }
        // Writes back all bills of the operation, whether or not any row changed.
        SaveServiceHelper.update(dynamicObjects);
    }
}
