/*
 * Rejects an agreement application whose calculation mode number equals the COMMON key if any two
 * date ranges in its policy detail lines overlap. onPreparePropertys loads every field of
 * rm_rc_agreement_apply plus the detail sequence so the validator can read them. onAddValidators
 * registers the nested validator. The validator gathers the begin/end pairs from every sub-detail
 * row with both dates under every detail row into one list, then compares each pair with every
 * other through hasOverlap and isOverlap.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

import yrpg.gmscm.rc.rcd.enumerate.CalcmodeEnum;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

/**
 * @Description: 协议申请单校验重叠时间
 */
public class AgmApplyCalcModeSubmitOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加字段
        List<String> fieldKeys = e.getFieldKeys();
        List<String> applyFields = GetFieldsHelper.getAllFieldsList("rm_rc_agreement_apply");
        fieldKeys.addAll(applyFields);
        fieldKeys.add("rm_rc_policyrecord_dtl.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new validation());
        // Keeps the event's validator list, which now includes the one just added, in the public
        // field.
        validators = e.getValidators();
    }

    public List<AbstractValidator> validators = null;

    public static class validation extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject billData = dataEntity.getDataEntity();
                DynamicObject rmCalcmode = billData.getDynamicObject("rm_calcmode");
                // A missing calculation mode yields a blank number rather than a null, so the equals
                // check below cannot throw.
                String calcModeNumber = rmCalcmode != null ? rmCalcmode.getString("number") : "";
                // 计算方式为通用时，检查重叠时间
                if (CalcmodeEnum.COMMON.getKey().equals(calcModeNumber)) {
                    // Ranges from all detail rows go into one list, so an overlap between two
                    // different material lines is reported just like one inside a single line.
                    DynamicObjectCollection rcPolicyrecordDtl = billData.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
                    List<DateRange> dateRangeList = new ArrayList<>();
                    // 当商品明细中存在日期范围交叉时提示【物料明细行存在日期范围交叉，请检查后重新提交！】
                    if (!rcPolicyrecordDtl.isEmpty()) {
                        for (DynamicObject policyLine : rcPolicyrecordDtl) {
                            DynamicObjectCollection dtlDtl = policyLine.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");
                            for (DynamicObject row : dtlDtl) {
                                // A sub-row missing either date is skipped.
                                if (row.getDate("rm_date_begin") != null && row.getDate("rm_date_end") != null) {
                                    dateRangeList.add(new DateRange(row.getDate("rm_date_begin"), row.getDate("rm_date_end")));
                                }
                            }
                        }
                    }
                    if (hasOverlap(dateRangeList)) {
                        this.addErrorMessage(dataEntity, "物料明细行存在日期范围交叉，请检查后重新提交！");
                    }

                }

            }
        }

        // （重叠行）两两比较
        boolean hasOverlap(List<DateRange> dateRanges) {
            // Checks every unordered pair exactly once, because j starts at i + 1; for three
            // ranges it tests (0,1), (0,2) and (1,2), and it stops at the first match.
            return IntStream.range(0, dateRanges.size())
                    .anyMatch(i -> IntStream
                            .range(i + 1, dateRanges.size())
                            .anyMatch(j -> isOverlap(dateRanges.get(i), dateRanges.get(j))));
        }

        // （重叠行）判定
        boolean isOverlap(DateRange dr1, DateRange dr2) {
            // Both ends are inclusive: a range ending on day 10 and one starting on day 10
            // overlap, while ranges ending on day 9 and starting on day 10 do not.
            return !(dr1.end.before(dr2.start) || dr2.end.before(dr1.start));
        }
    }

    // （重叠行）封装对象
    private static class DateRange {

        Date start;
        Date end;

        DateRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }
}
