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
     * Loads every field of the agreement apply bill plus the entry seq, because the validator
     * reads config-driven field names that are only known at run time.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        List<String> costApplyFields = GetFieldsHelper.getAllFieldsList("rm_rc_agreement_apply");
        fieldKeys.addAll(costApplyFields);
        fieldKeys.add("rm_rc_policyrecord_dtl.seq");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AgmApplyIfRepetitionSubmitOpPlugin.validation());
        this.validators = e.getValidators();
    }

    public List<AbstractValidator> validators = null;

    /**
     * 识别单据是否重复
     */
    public static class validation extends AbstractValidator {
        @Override
        public void validate() {
            // Each bill is checked on its own; leaving one bill goes on with the next.
            bills:
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject billData = dataEntity.getDataEntity();
                DynamicObject salesTeam = billData.getDynamicObject("yrpg_sales_team");
                DynamicObjectCollection policyRecordDtl = billData.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
                // Check dimensions come from the rm_rcd_config record of the bill's sales team; a
                // bill with no sales team fails here on getPkValue.
                QFilter headFilter = new QFilter("yrpg_sales_team", "=", salesTeam.getPkValue());
                // Starts as an always-true filter so each configured head field can be and-ed on;
                // with no head fields every other bill stays a candidate.
                QFilter filter = QFilter.of("1=1");
                DataSet headFields = RMAlgoQuery.queryDataSet("rm_rcd_config", "rm_check_entry.rm_field as rm_field,rm_check_entry.rm_field_type rm_field_type", headFilter.toArray(), null);
                List<String> filtration = new ArrayList<>();
                for (Row headField : headFields) {
                    Object rmFieldType = headField.get("rm_field_type");
                    String rmField = headField.getString("rm_field");
                    filtration.add(rmField);
                    if (rmFieldType.equals(FieldTypeEnum.A.getKey())) {
                        DynamicObject dynamicObject = billData.getDynamicObject(rmField);
                        // An empty base-data field is matched as id 0, so bills that also leave it
                        // empty count as the same dimension.
                        Object pkValue = 0L;
                        if (dynamicObject != null) {
                            pkValue = dynamicObject.getPkValue();
                        }
                        filter.and(rmField, "=", pkValue);
                    }
                    if (rmFieldType.equals(FieldTypeEnum.E.getKey())) {
                        Boolean aBoolean = billData.getBoolean(rmField);
                        filter.and(rmField, "=", aBoolean);
                    }
                    if (rmFieldType.equals(FieldTypeEnum.C.getKey())) {
                        String string = billData.getString(rmField);
                        filter.and(rmField, "=", string);
                    }
                    if (rmFieldType.equals(FieldTypeEnum.D.getKey())) {
                        BigDecimal bigDecimal = billData.getBigDecimal(rmField);
                        filter.and(rmField, "=", bigDecimal);
                    }
                }

                // Entry-level dimensions; findFields maps each entry field name to its field type
                // and drives both the query columns and the comparison keys.
                DataSet entryFields = RMAlgoQuery.queryDataSet("rm_rcd_config", "yrpg_amg_entry.yrpg_entry_field yrpg_entry_field,yrpg_amg_entry.yrpg_field_type yrpg_field_type", headFilter.toArray(), null);
                List<String> addEntryFindFields = new ArrayList<>();
                JSONObject findFields = new JSONObject();
                for (Row entryField : entryFields) {
                    filtration.add(entryField.getString("yrpg_entry_field"));
                    // Material is compared by trade_code rather than id, so different material
                    // records sharing a trade code are treated as the same.
                    if ("rm_material".equals(entryField.getString("yrpg_entry_field"))) {
                        addEntryFindFields.add("rm_rc_policyrecord_dtl." + entryField.getString("yrpg_entry_field") + ".trade_code as " + entryField.getString("yrpg_entry_field"));
                    } else {
                        addEntryFindFields.add("rm_rc_policyrecord_dtl." + entryField.getString("yrpg_entry_field") + " as " + entryField.getString("yrpg_entry_field"));
                    }
                    findFields.put(entryField.getString("yrpg_entry_field"), entryField.getString("yrpg_field_type"));

                }
                // Without entry dimensions there is nothing to compare per row for this bill.
                if (findFields.isEmpty()) {
                    continue;
                }
                // 获取当前单据分录的pv，与其他单据比较
                List<JSONObject> jsonArray = new ArrayList<>();
                // Builds one value map per entry row of this bill, in findFields key order, to
                // match against rows of other bills.
                for (DynamicObject row : policyRecordDtl) {
                    JSONObject jsonObject = new JSONObject();
                    for (String findField : findFields.keySet()) {
                        Object rmFieldType = findFields.get(findField);
                        if ("rm_material".equals(findField)) {
                            DynamicObject dynamicObject = row.getDynamicObject(findField);
                            String tradeCode = "";
                            if (dynamicObject != null) {
                                tradeCode = dynamicObject.getString("trade_code");
                            }
                            jsonObject.put(findField, tradeCode);
                            continue;
                        }
                        if (rmFieldType.equals(FieldTypeEnum.A.getKey())) {
                            DynamicObject dynamicObject = row.getDynamicObject(findField);
                            Object pkValue = 0L;
                            if (dynamicObject != null) {
                                pkValue = dynamicObject.getPkValue();
                            }
                            jsonObject.put(findField, pkValue);
                        }
                        if (rmFieldType.equals(FieldTypeEnum.E.getKey())) {
                            Boolean aBoolean = row.getBoolean(findField);
                            jsonObject.put(findField, aBoolean);
                        }
                        if (rmFieldType.equals(FieldTypeEnum.C.getKey())) {
                            String string = row.getString(findField);
                            jsonObject.put(findField, string);
                        }
                        if (rmFieldType.equals(FieldTypeEnum.D.getKey())) {
                            BigDecimal bigDecimal = row.getBigDecimal(findField);
                            jsonObject.put(findField, bigDecimal);
                        }
                    }
                    jsonArray.add(jsonObject);
                }
                // Date columns are appended after the dimension columns so each result row carries
                // the sub-entry period to test for overlap.
                addEntryFindFields.add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_begin as rm_date_begin");
                addEntryFindFields.add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_end as rm_date_end");
                String findFieldStr = String.join(",", addEntryFindFields);
                // 取历史库单据数据
                String billNo = billData.getString("rm_agm_number");
                // Excludes bills with the same agreement number, so a bill is never compared with
                // itself or with its own change bills.
                filter.and("rm_agm_number", "!=", billNo);
                filter.and(QFilter.of("((rm_apply_type != 'A' AND rm_if_new = true) or rm_apply_type = 'A') "));
                // Sub-entries whose begin equals end are left out on both sides; the same rule is
                // applied to this bill at the date loop below.
                filter.and(QFilter.of("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_begin  != rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_end"));
                DataSet dataSet = RMAlgoQuery.queryDataSet("rm_rc_agreement_apply", "billno," + findFieldStr, filter.toArray(), null);
                // Collects every bill number that some non-A bill names as its change main;
                // grouping removes duplicates so the left join cannot multiply rows.
                DataSet changeDataSet = RMAlgoQuery.queryDataSet("rm_rc_agreement_apply", "rm_agm_change_main", new QFilter[]{QFilter.of("rm_apply_type != 'A'")}, null);
                changeDataSet = changeDataSet.groupBy(new String[]{"rm_agm_change_main"}).finish();
                dataSet = dataSet.leftJoin(changeDataSet).on("billno","rm_agm_change_main").select(dataSet.getRowMeta().getFieldNames(),new String[]{"rm_agm_change_main"}).finish();
                // Keeps only bills not yet superseded by a change bill, so only the latest version
                // of an agreement is compared.
                dataSet = dataSet.filter("rm_agm_change_main == null");
                Map<String, List<JSONObject>> filterDate = new HashMap<>();
                for (Row row : dataSet) {
                    for (JSONObject jsonObject : jsonArray) {
                        boolean count = true;
                        List<String> keyList = new ArrayList<>();
                        // A match needs every dimension equal and non-null; keyList is joined with
                        // "+" so the key must be built the same way at the per-row lookup.
                        for (String key : jsonObject.keySet()) {
                            Object rowVue = row.get(key);
                            Object jsonVue = jsonObject.get(key);
                            if (rowVue == null || jsonVue == null) {
                                count = false;
                            } else if (!rowVue.equals(jsonVue)) {
                                count = false;
                            }
                            keyList.add(String.valueOf(jsonVue));
                        }
                        if (count) {
                            // Example: material trade code "T1" and a boolean true give key
                            // "T1+true"; all matching historical periods collect under that key.
                            String key = String.join("+", keyList);
                            if (filterDate.containsKey(key)) {
                                List<JSONObject> list = filterDate.get(key);
                                JSONObject dateJson = new JSONObject();
                                dateJson.put("rm_date_begin", row.getDate("rm_date_begin"));
                                dateJson.put("rm_date_end", row.getDate("rm_date_end"));
                                list.add(dateJson);
                            } else {
                                JSONObject dateJson = new JSONObject();
                                dateJson.put("rm_date_begin", row.getDate("rm_date_begin"));
                                dateJson.put("rm_date_end", row.getDate("rm_date_end"));
                                List<JSONObject> list = new ArrayList<>();
                                list.add(dateJson);
                                filterDate.put(key, list);
                            }

                        }
                    }
                }
                Map<String, IDataEntityProperty> rmRcAgreementApply = RMEntityHelper.getEntityType("rm_rc_agreement_apply").getAllFields();
                List<String> filtrationNameList = new ArrayList<>();
                // Display names of all configured head and entry fields form the dimension text in
                // the error message; a config field not on the bill entity makes get return null
                // here.
                for (String field : filtration) {
                    filtrationNameList.add(rmRcAgreementApply.get(field).getDisplayName().getLocaleValue());
                }
                String filtrationName = String.join("+", filtrationNameList);
                for (DynamicObject dtl : policyRecordDtl) {
                    DynamicObjectCollection rmRcPolicyDtlDtl = dtl.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");

                    // Rebuilds the key per row in the same order and format as above; a null
                    // material gives an empty code, a null decimal here throws.
                    List<String> keyList = new ArrayList<>();
                    for (String findFieldOld : findFields.keySet()) {
                        if ("rm_material".equals(findFieldOld)) {
                            DynamicObject dynamicObject = dtl.getDynamicObject(findFieldOld);
                            keyList.add(dynamicObject != null ? dynamicObject.getString("trade_code") : "");
                            continue;
                        }
                        Object rmFieldType = findFields.get(findFieldOld);
                        if (rmFieldType.equals(FieldTypeEnum.A.getKey())) {
                            DynamicObject dynamicObject = dtl.getDynamicObject(findFieldOld);
                            Object pkValue = 0L;
                            if (dynamicObject != null) {
                                pkValue = dynamicObject.getPkValue();
                            }
                            keyList.add(pkValue.toString());
                        }
                        if (rmFieldType.equals(FieldTypeEnum.E.getKey())) {
                            boolean aBoolean = dtl.getBoolean(findFieldOld);
                            keyList.add(Boolean.toString(aBoolean));
                        }
                        if (rmFieldType.equals(FieldTypeEnum.C.getKey())) {
                            String string = dtl.getString(findFieldOld);
                            keyList.add(string);
                        }
                        if (rmFieldType.equals(FieldTypeEnum.D.getKey())) {
                            BigDecimal bigDecimal = dtl.getBigDecimal(findFieldOld);
                            keyList.add(bigDecimal.toString());
                        }
                    }
                    String key = String.join("+", keyList);
                    List<JSONObject> list = filterDate.get(key);
                    for (DynamicObject dtlDtl : rmRcPolicyDtlDtl) {
                        Date begin = dtlDtl.getDate("rm_date_begin");
                        Date end = dtlDtl.getDate("rm_date_end");
                        // A sub-row missing a date, a zero-length period or a row with no
                        // matching history is skipped.
                        if (begin == null || end == null || begin.equals(end) || list == null) {
                            continue;
                        }
                        for (JSONObject jsonObject : list) {
                            Date rmDateBegin = jsonObject.getDate("rm_date_begin");
                            Date rmDateEnd = jsonObject.getDate("rm_date_end");
                            List<DateRange> dateRangeList = new ArrayList<>();
                            dateRangeList.add(new DateRange(begin, end));
                            dateRangeList.add(new DateRange(rmDateBegin, rmDateEnd));
                            // Only two ranges are passed, so this is a single pairwise overlap
                            // test.
                            boolean hasOverlap = hasOverlap(dateRangeList);
                            if (hasOverlap) {
                                String seq = "";
                                if (dtl.containsProperty("seq")) {
                                    seq = dtl.get("seq").toString();
                                }
                                this.addErrorMessage(dataEntity, "物料明细行" + seq + ":（" + filtrationName + "）维度下与其他协议日期范围交叉，请检查后重新提交！");
                                // Reports only the first overlap found in this bill.
                                continue bills;
                            }
                        }
                    }
                }
            }
        }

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
         * True if any pair in the list overlaps; quadratic in list size.
         */
        boolean hasOverlap(List<DateRange> dateRanges) {
            return IntStream.range(0, dateRanges.size())
                    .anyMatch(i -> IntStream.range(i + 1, dateRanges.size())
                            .anyMatch(j -> isOverlap(dateRanges.get(i), dateRanges.get(j))));
        }

        /**
         * Inclusive ends: ranges touching on the same day count as overlapping, e.g. Jan 1-Jan 31
         * and Jan 31-Feb 28.
         */
        boolean isOverlap(DateRange dr1, DateRange dr2) {
            return !dr1.end.before(dr2.start) && !dr2.end.before(dr1.start);
        }


    }

    private static class DateRange {
        Date start;
        Date end;

        DateRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }
}
