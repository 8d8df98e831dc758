/*
 * Stops an agreement application from being submitted when one of its detail date periods overlaps
 * a period in another agreement application with the same dimensions. The validator reads the
 * sales team's rm_rcd_config. Its header check fields become equality filters on the other bills,
 * and its entry fields make up a key for each detail row. It queries the matching sub-rows of
 * other applications, leaves out bills that a change application points to, and groups their date
 * ranges by key. It then checks each sub-row of the current bill against the ranges under its
 * row's key. onPreparePropertys must load the fields the validator reads.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;
import cn.romens.cloud.xdepot.entity.base.RMEntityHelper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

import yrpg.gmscm.rc.rcd.enumerate.FieldTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.MaterialTypeEnum;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

/**
 * 协议申请单是否重复
 */
public class AgmApplyIfRepetitionSubmitOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Loads every field of rm_rc_agreement_apply, because the configured dimensions can name any
     * of them, and adds the detail seq so the error text can show the row number.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        List<String> applyFields = GetFieldsHelper.getAllFieldsList("rm_rc_agreement_apply");
        fieldKeys.addAll(applyFields);
        fieldKeys.add("rm_rc_policyrecord_dtl.seq");
    }

    /**
     * Registers the duplicate check and keeps the event's validator list in the public field
     * below.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new validation());
        this.validators = e.getValidators();
    }

    /**
     * Holds the validator list captured in onAddValidators and stays null until that event has
     * run.
     */
    public List<AbstractValidator> validators = null;

    /**
     * 识别单据是否重复
     */
    public static class validation extends AbstractValidator {
        /**
         * Builds the history query separately for each bill from its own sales team's
         * configuration. A bill with no configured entry dimensions is passed without any check.
         */
        @Override
        public void validate() {
            // Each bill is checked on its own; leaving one bill goes on with the next.
            bills:
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject billData = dataEntity.getDataEntity();
                // The sales team chooses which configuration rows apply, and its primary key is
                // read without a null check.
                DynamicObject salesTeam = billData.getDynamicObject("yrpg_sales_team");
                DynamicObjectCollection policyRecordDtl = billData.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
                QFilter headFilter = new QFilter("yrpg_sales_team", "=", salesTeam.getPkValue());
                // Starts from an always-true condition so that each header dimension can simply be
                // and-ed onto it.
                QFilter filter = QFilter.of("1=1");
                DataSet headFields = RMAlgoQuery.queryDataSet("rm_rcd_config", "rm_check_entry.rm_field as rm_field,rm_check_entry.rm_field_type rm_field_type", headFilter.toArray(), null);
                List<String> dimensionFields = new ArrayList<>();
                for (Row headField : headFields) {
                    Object rmFieldType = headField.get("rm_field_type");
                    String rmField = headField.getString("rm_field");
                    // Every header field name is collected for the error text, even when its type
                    // matches none of the branches below and so adds no filter.
                    dimensionFields.add(rmField);
                    if (rmFieldType.equals(FieldTypeEnum.A.getKey())) {
                        DynamicObject baseData = billData.getDynamicObject(rmField);
                        // An empty reference is filtered as 0L rather than dropped from the query.
                        Object pkValue = 0L;
                        if (baseData != null) {
                            pkValue = baseData.getPkValue();
                        }
                        filter.and(rmField, "=", pkValue);
                    }
                    if (rmFieldType.equals(FieldTypeEnum.E.getKey())) {
                        Boolean boolValue = billData.getBoolean(rmField);
                        filter.and(rmField, "=", boolValue);
                    }
                    if (rmFieldType.equals(FieldTypeEnum.C.getKey())) {
                        String textValue = billData.getString(rmField);
                        filter.and(rmField, "=", textValue);
                    }
                    if (rmFieldType.equals(FieldTypeEnum.D.getKey())) {
                        BigDecimal decimalValue = billData.getBigDecimal(rmField);
                        filter.and(rmField, "=", decimalValue);
                    }
                }

                // Entry dimensions are compared per detail row rather than in the query filter.
                // rm_material is compared by its trade_code instead of by its primary key.
                DataSet entryFields = RMAlgoQuery.queryDataSet("rm_rcd_config", "yrpg_amg_entry.yrpg_entry_field yrpg_entry_field,yrpg_amg_entry.yrpg_field_type yrpg_field_type", headFilter.toArray(), null);
                List<String> addEntryFindFields = new ArrayList<>();
                JSONObject findFields = new JSONObject();
                for (Row entryField : entryFields) {
                    dimensionFields.add(entryField.getString("yrpg_entry_field"));
                    if ("rm_material".equals(entryField.getString("yrpg_entry_field"))) {
                        // The alias keeps the column name rm_material, so row.get("rm_material")
                        // returns the trade code and can be compared with the code stored in
                        // lineDimensions.
                        addEntryFindFields.add("rm_rc_policyrecord_dtl." + entryField.getString("yrpg_entry_field") + ".trade_code as " + entryField.getString("yrpg_entry_field"));
                    } else {
                        addEntryFindFields.add("rm_rc_policyrecord_dtl." + entryField.getString("yrpg_entry_field") + " as " + entryField.getString("yrpg_entry_field"));
                    }
                    // Maps each entry field to its type. Both key builders below iterate the
                    // keySet of this same object, so key parts come out in the same order.
                    findFields.put(entryField.getString("yrpg_entry_field"), entryField.getString("yrpg_field_type"));

                }
                // Without entry dimensions there is nothing to compare per row for this bill.
                if (findFields.isEmpty()) {
                    continue;
                }
                // 获取当前单据分录的pv，与其他单据比较
                List<JSONObject> lineDimensions = new ArrayList<>();
                // Collects one dimension map for each detail row of the current bill. A missing
                // material is stored as an empty code, and a missing reference is stored as 0L.
                for (DynamicObject row : policyRecordDtl) {
                    JSONObject dimensions = new JSONObject();
                    for (String findField : findFields.keySet()) {
                        Object rmFieldType = findFields.get(findField);
                        if ("rm_material".equals(findField)) {
                            DynamicObject baseData = row.getDynamicObject(findField);
                            String tradeCode = "";
                            if (baseData != null) {
                                tradeCode = baseData.getString("trade_code");
                            }
                            dimensions.put(findField, tradeCode);
                            continue;
                        }
                        if (rmFieldType.equals(FieldTypeEnum.A.getKey())) {
                            DynamicObject baseData = row.getDynamicObject(findField);
                            Object pkValue = 0L;
                            if (baseData != null) {
                                pkValue = baseData.getPkValue();
                            }
                            dimensions.put(findField, pkValue);
                        }
                        if (rmFieldType.equals(FieldTypeEnum.E.getKey())) {
                            Boolean boolValue = row.getBoolean(findField);
                            dimensions.put(findField, boolValue);
                        }
                        if (rmFieldType.equals(FieldTypeEnum.C.getKey())) {
                            String textValue = row.getString(findField);
                            dimensions.put(findField, textValue);
                        }
                        if (rmFieldType.equals(FieldTypeEnum.D.getKey())) {
                            BigDecimal decimalValue = row.getBigDecimal(findField);
                            dimensions.put(findField, decimalValue);
                        }
                    }
                    lineDimensions.add(dimensions);
                }
                // Adds the sub-row dates, so each result row of the history query stands for one
                // sub-row of another bill.
                addEntryFindFields.add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_begin as rm_date_begin");
                addEntryFindFields.add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_end as rm_date_end");
                String findFieldStr = String.join(",", addEntryFindFields);
                // 取历史库单据数据
                String billNo = billData.getString("rm_agm_number");
                // Excludes every bill that carries this bill's agreement number, including the
                // current bill itself.
                filter.and("rm_agm_number", "!=", billNo);
                // Keeps type 'A' applications, and other types only when rm_if_new is true.
                filter.and(QFilter.of("((rm_apply_type != 'A' AND rm_if_new = true) or rm_apply_type = 'A') "));
                // Drops zero-length periods, the same as the current bill's sub-rows are skipped
                // further down.
                filter.and(QFilter.of("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_begin  != rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_end"));
                DataSet dataSet = RMAlgoQuery.queryDataSet("rm_rc_agreement_apply", "billno," + findFieldStr, filter.toArray(), null);
                // Collects the agreement bill numbers that some non-'A' application names as its
                // change main. groupBy removes the duplicates.
                DataSet changeDataSet = RMAlgoQuery.queryDataSet("rm_rc_agreement_apply", "rm_agm_change_main", new QFilter[]{QFilter.of("rm_apply_type != 'A'")}, null);
                changeDataSet = changeDataSet.groupBy(new String[]{"rm_agm_change_main"}).finish();
                // A left join on billno, so a history row gets a non-null rm_agm_change_main only
                // when some change application points to its bill.
                dataSet = dataSet.leftJoin(changeDataSet).on("billno","rm_agm_change_main").select(dataSet.getRowMeta().getFieldNames(),new String[]{"rm_agm_change_main"}).finish();
                // Keeps only bills that no change application refers to, so an agreement that has
                // been changed is not compared again.
                dataSet = dataSet.filter("rm_agm_change_main == null");
                Map<String, List<JSONObject>> rangesByKey = new HashMap<>();
                // Tests every history sub-row against every current detail row. With 50 history
                // rows and 4 detail rows, that makes 200 comparisons.
                for (Row row : dataSet) {
                    for (JSONObject dimensions : lineDimensions) {
                        boolean matched = true;
                        List<String> keyList = new ArrayList<>();
                        for (String key : dimensions.keySet()) {
                            Object rowValue = row.get(key);
                            Object lineValue = dimensions.get(key);
                            // A null on either side counts as no match. Because equals is used,
                            // the types must agree, and BigDecimal.equals also compares scale, so
                            // 1.0 does not match 1.00.
                            if (rowValue == null || lineValue == null) {
                                matched = false;
                            } else if (!rowValue.equals(lineValue)) {
                                matched = false;
                            }
                            // The key is built from the current row's values. For example, trade
                            // code M01 and partner pk 1001 give "M01+1001", which is the same text
                            // the second pass builds.
                            keyList.add(String.valueOf(lineValue));
                        }
                        if (matched) {
                            String key = String.join("+", keyList);
                            // Ranges pile up under each key. A history row is added once for each
                            // current row that shares its key, so duplicate ranges are possible
                            // and harmless.
                            if (rangesByKey.containsKey(key)) {
                                List<JSONObject> ranges = rangesByKey.get(key);
                                JSONObject dateJson = new JSONObject();
                                dateJson.put("rm_date_begin", row.getDate("rm_date_begin"));
                                dateJson.put("rm_date_end", row.getDate("rm_date_end"));
                                ranges.add(dateJson);
                            } else {
                                JSONObject dateJson = new JSONObject();
                                dateJson.put("rm_date_begin", row.getDate("rm_date_begin"));
                                dateJson.put("rm_date_end", row.getDate("rm_date_end"));
                                List<JSONObject> ranges = new ArrayList<>();
                                ranges.add(dateJson);
                                rangesByKey.put(key, ranges);
                            }

                        }
                    }
                }
                // Builds the message label from the display names of the header and entry
                // dimensions, joined with "+" in configuration order.
                Map<String, IDataEntityProperty> applyProperties = RMEntityHelper.getEntityType("rm_rc_agreement_apply").getAllFields();
                List<String> dimensionNames = new ArrayList<>();
                for (String field : dimensionFields) {
                    dimensionNames.add(applyProperties.get(field).getDisplayName().getLocaleValue());
                }
                String dimensionText = String.join("+", dimensionNames);
                // Second pass: for each current detail row, rebuilds its key and checks its
                // sub-row periods against the collected history ranges.
                for (DynamicObject dtl : policyRecordDtl) {
                    DynamicObjectCollection rmRcPolicyDtlDtl = dtl.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");

                    // Rebuilds the key per row in the same order and format as above; a null
                    // material gives an empty code, a null decimal here throws.
                    List<String> keyList = new ArrayList<>();
                    for (String findField : findFields.keySet()) {
                        if ("rm_material".equals(findField)) {
                            DynamicObject baseData = dtl.getDynamicObject(findField);
                            keyList.add(baseData != null ? baseData.getString("trade_code") : "");
                            continue;
                        }
                        Object rmFieldType = findFields.get(findField);
                        if (rmFieldType.equals(FieldTypeEnum.A.getKey())) {
                            DynamicObject baseData = dtl.getDynamicObject(findField);
                            Object pkValue = 0L;
                            if (baseData != null) {
                                pkValue = baseData.getPkValue();
                            }
                            keyList.add(pkValue.toString());
                        }
                        if (rmFieldType.equals(FieldTypeEnum.E.getKey())) {
                            boolean boolValue = dtl.getBoolean(findField);
                            keyList.add(Boolean.toString(boolValue));
                        }
                        if (rmFieldType.equals(FieldTypeEnum.C.getKey())) {
                            String textValue = dtl.getString(findField);
                            keyList.add(textValue);
                        }
                        if (rmFieldType.equals(FieldTypeEnum.D.getKey())) {
                            BigDecimal decimalValue = dtl.getBigDecimal(findField);
                            keyList.add(decimalValue.toString());
                        }
                    }
                    String key = String.join("+", keyList);
                    // This is null when no history sub-row matched this row's dimensions.
                    List<JSONObject> ranges = rangesByKey.get(key);
                    for (DynamicObject dtlDtl : rmRcPolicyDtlDtl) {
                        Date begin = dtlDtl.getDate("rm_date_begin");
                        Date end = dtlDtl.getDate("rm_date_end");
                        // A sub-row missing a date, a zero-length period or a row with no
                        // matching history is skipped.
                        if (begin == null || end == null || begin.equals(end) || ranges == null) {
                            continue;
                        }
                        for (JSONObject range : ranges) {
                            Date rmDateBegin = range.getDate("rm_date_begin");
                            Date rmDateEnd = range.getDate("rm_date_end");
                            // With exactly two ranges, hasOverlap reduces to a single isOverlap
                            // call.
                            List<DateRange> dateRangeList = new ArrayList<>();
                            dateRangeList.add(new DateRange(begin, end));
                            dateRangeList.add(new DateRange(rmDateBegin, rmDateEnd));
                            boolean hasOverlap = hasOverlap(dateRangeList);
                            if (hasOverlap) {
                                String seq = "";
                                // seq is available because onPreparePropertys requested
                                // rm_rc_policyrecord_dtl.seq. Without it, the message carries an
                                // empty row number.
                                if (dtl.containsProperty("seq")) {
                                    seq = dtl.get("seq").toString();
                                }
                                this.addErrorMessage(dataEntity, "物料明细行" + seq + ":（" + dimensionText + "）维度下与其他协议日期范围交叉，请检查后重新提交！");
                                // Reports only the first overlap found in this bill.
                                continue bills;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Appends one select column, with a trailing comma, for the material level whose key
         * matches. Any other key appends nothing.
         */
        private void addMaterialField(StringBuilder queryField, String rmMaterialLatitude) {
            if (rmMaterialLatitude.equals(MaterialTypeEnum.ONE.getKey())) {
                queryField.append("rm_rc_policyrecord_dtl.rm_material as rm_material,");
            }
            if (rmMaterialLatitude.equals(MaterialTypeEnum.GROUP.getKey())) {
                queryField.append("rm_rc_policyrecord_dtl.rm_material_group as rm_material_group,");
            }
            if (rmMaterialLatitude.equals(MaterialTypeEnum.ALL.getKey())) {
                queryField.append("rm_rc_policyrecord_dtl.rm_rcd_material_type as rm_rcd_material_type,");
            }
        }


        /**
         * Tests each pair i<j exactly once. For example, 3 ranges give the pairs (0,1), (0,2) and
         * (1,2), and the method returns true as soon as one pair overlaps.
         */
        boolean hasOverlap(List<DateRange> dateRanges) {
            return IntStream.range(0, dateRanges.size())
                    .anyMatch(i -> IntStream.range(i + 1, dateRanges.size())
                            .anyMatch(j -> isOverlap(dateRanges.get(i), dateRanges.get(j))));
        }

        /**
         * Both ends count as part of the range. Jan 1 to Jan 31 overlaps Jan 31 to Feb 28, but Jan
         * 1 to Jan 30 does not. Dates are compared down to the millisecond.
         */
        boolean isOverlap(DateRange dr1, DateRange dr2) {
            return !dr1.end.before(dr2.start) && !dr2.end.before(dr1.start);
        }


    }

    /**
     * A plain pair of start and end dates used only by the overlap check.
     */
    private static class DateRange {
        Date start;
        Date end;

        DateRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }
}
