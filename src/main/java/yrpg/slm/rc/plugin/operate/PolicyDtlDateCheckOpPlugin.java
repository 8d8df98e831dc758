/*
 * Before a policy bill is saved, the child rows of each product detail row are validated. Every
 * dated child must lie inside the header agreement dates. When the row's calculation number is
 * 0501, no two dated children may overlap. Every field named in the row's calculation rule must be
 * non-zero. The first violation throws a business exception, which stops the save for the whole
 * batch.
 */
package yrpg.slm.rc.plugin.operate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.gmscm.rc.rcd.enumerate.CalcmodeEnum;

/**
 * 政策单保存前判断子分录中日期字段是否合规及字段是否有空值
 * 以及计算方式为0501时子分录不允许存在重叠的日期
 */
public class PolicyDtlDateCheckOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make sure the header dates, the detail fields and the child fields used below
        // are loaded.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("rm_agreement_begin");
        e.getFieldKeys().add("rm_agreement_end");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.rm_material");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.yrpg_rebate_expense");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.yrpg_calculation");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_begin");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_end");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_begin");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_end");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_rc_coefficient");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.yrpg_special_price");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.yrpg_standard_price");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.yrpg_end_selling_price");
        e.getFieldKeys().add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.yrpg_row_enable");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            Date startDate = bill.getDate("rm_agreement_begin");
            Date endDate = bill.getDate("rm_agreement_end");
            DynamicObjectCollection parentRowObjs = bill.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
            for (int i = 0; i < parentRowObjs.size(); i++) {//校验产品明细
                DynamicObject parentRow = parentRowObjs.get(i);
                DynamicObject rule = parentRow.getDynamicObject("yrpg_calculate_rule");
                // The rule lists child field names separated by commas, so "a,b" yields two fields
                // that every child row must fill. An empty value means no field check for this
                // row.
                String agreement_field = rule.getString("yrpg_agreement_field");
                String[] fields = null;
                if (StringUtils.isNotEmpty(agreement_field)) {//计算公式涉及的子明细字段
                    fields = agreement_field.split(",");
                }
                DynamicObjectCollection childRows = parentRow.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");
                for (DynamicObject childRow : childRows) {
                    Date rmStartDate = childRow.getDate("rm_date_begin");
                    Date rmEndDate = childRow.getDate("rm_date_end");
                    // A child missing either date skips both date checks but still goes through
                    // the field check.
                    if (rmStartDate != null && rmEndDate != null) {
                        // The bounds are inclusive. For a header of 1 to 31 March, a child of 1 to
                        // 31 March passes, but one ending on 1 April fails.
                        if (startDate.after(rmStartDate) || endDate.before(rmEndDate)) {//子分录日期范围超出整单起止日期
                            throw new KDBizException("当前产品子明细中日期范围超出基本信息中的日期范围！");
                        }
                        // Each dated child is compared with every other child, so each pair is
                        // tested twice.
                        if (CalcmodeEnum.COMMON.getKey().equals(parentRow.getDynamicObject("yrpg_calculation").getString("number"))) {//校验重叠日期
                            for (DynamicObject childRow2 : childRows) {
                                // A child is skipped when compared with itself, by matching keys.
                                if (!childRow.getPkValue().equals(childRow2.getPkValue())) {
                                    Date rmStartDate2 = childRow2.getDate("rm_date_begin");
                                    Date rmEndDate2 = childRow2.getDate("rm_date_end");
                                    // Ranges sharing a single day count as overlapping. For
                                    // example, 1–10 and 10–20 fail, while 1–10 and 11–20 pass.
                                    if (rmStartDate2 != null && rmEndDate2 != null
                                            && rmStartDate.compareTo(rmEndDate2) <= 0 && rmEndDate.compareTo(rmStartDate2) >= 0) {
                                        throw new KDBizException("当前产品子明细中存在日期范围重叠的数据，请核实后重新选择！");
                                    }
                                }
                            }
                        }
                    }
                    if (fields != null) {
                        for (String field : fields) {
                            // A zero value is treated as empty. The row number in the message is
                            // one-based, so the first detail row is reported as 1.
                            if (childRow.getBigDecimal(field).compareTo(new BigDecimal(0)) == 0) {
                                throw new KDBizException("第" + (i + 1) + "行产品明细计算公式所涉及的子明细字段存在空值，请检查后填写！");
                            }
                        }
                    }

                }
            }
        }
    }
}
