/*
 * Rejects an agreement application when one of its detail lines has a date range that overlaps a
 * line of another agreement with the same configured dimensions. For the bill's sales team,
 * rm_rcd_config supplies header fields that must match exactly in the database query. It also
 * supplies entry fields whose values form a "+"-joined dimension key for each detail line. Date
 * pairs from other agreements' matching lines are collected by key into rangesByKey. Each of the
 * bill's own sub-detail ranges is then tested against the list under its line's key, and the first
 * overlap is reported with the line's seq and the dimension display names.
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
 * @Description: 协议申请单提交校验：与其他协议在相同维度下日期范围是否交叉
 */
public class AgmApplyIfRepetitionSubmit2OpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加字段
        List<String> fieldKeys = e.getFieldKeys();
        List<String> applyFields = GetFieldsHelper.getAllFieldsList("rm_rc_agreement_apply");
        fieldKeys.addAll(applyFields);
        // seq is loaded so the error message can name the offending detail line.
        fieldKeys.add("rm_rc_policyrecord_dtl.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new validation());
        validators = e.getValidators();
    }

    public List<AbstractValidator> validators = null;

    public static class validation extends AbstractValidator {
        @Override
        public void validate() {
            bills:
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject billData = dataEntity.getDataEntity();
                // 销售团队
                DynamicObject salesTeam = billData.getDynamicObject("yrpg_sales_team");
                // 政策明细
                DynamicObjectCollection policyRecordDtl = billData.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
                // 封装查询配置分录筛选条件
                QFilter headFilter = new QFilter("yrpg_sales_team", "=", salesTeam.getPkValue());
                // An always-true starting condition lets every configured field be added with
                // and() whatever their number.
                QFilter filter = QFilter.of("1=1");
                // 获取主字段配置
                DataSet headFields = RMAlgoQuery.queryDataSet("rm_rcd_config",
                        "rm_check_entry.rm_field as rm_field,rm_check_entry.rm_field_type rm_field_type",
                        headFilter.toArray(), null);
                // 记录查询字段，用于提示错误
                List<String> dimensionFields = new ArrayList<>();
                // Each configured header field adds an equality condition using the bill's own
                // value: for type A the referenced object's primary key, for E a boolean, for C a
                // string and for D a decimal.
                for (Row headField : headFields) {
                    // 存在表头字段，封装查询条件
                    Object rmFieldType = headField.get("rm_field_type");
                    String rmField = headField.getString("rm_field");
                    // 记录字段
                    dimensionFields.add(rmField);
                    // 构建过滤参数
                    if (rmFieldType.equals(FieldTypeEnum.A.getKey())) {
                        DynamicObject baseData = billData.getDynamicObject(rmField);
                        filter.and(rmField, "=", baseData.getPkValue());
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
                // 获取分录字段配置，排除yrpg_pur_upstream字段
                headFilter.and("yrpg_amg_entry.yrpg_entry_field", "!=", "yrpg_pur_upstream");
                DataSet entryFields = RMAlgoQuery.queryDataSet("rm_rcd_config",
                        "yrpg_amg_entry.yrpg_entry_field yrpg_entry_field,yrpg_amg_entry.yrpg_field_type yrpg_field_type",
                        headFilter.toArray(), null);
                // 从业务单据中获取分录字段过滤条件使用数据
                List<String> addEntryFindFields = new ArrayList<>();
                // 分录字段与字段类型Map
                JSONObject findFields = new JSONObject();
                for (Row entryField : entryFields) {
                    dimensionFields.add(entryField.getString("yrpg_entry_field"));
                    // Material is selected by its trade_code, so lines of other bills match on
                    // trade code rather than on the material's primary key.
                    if ("rm_material".equals(entryField.getString("yrpg_entry_field"))) {
                        addEntryFindFields.add("rm_rc_policyrecord_dtl." + entryField.getString("yrpg_entry_field")
                                + ".trade_code as " + entryField.getString("yrpg_entry_field"));
                    } else {
                        addEntryFindFields.add(
                                "rm_rc_policyrecord_dtl." + entryField.getString("yrpg_entry_field") + " as "
                                        + entryField.getString("yrpg_entry_field"));
                    }
                    // Maps each entry field to its configured type and drives both the per-line
                    // value objects and the key built for the bill's own lines.
                    findFields.put(entryField.getString("yrpg_entry_field"), entryField.getString("yrpg_field_type"));
                }
                // 无分录过滤字段时不校验
                if (findFields.isEmpty()) {
                    continue;
                }
                // 业务单据实体明细数据和过滤字段值数据
                List<JSONObject> lineDimensions = new ArrayList<>();
                // 根据分录条件过滤实体明细数据，并组装数据
                for (DynamicObject row : policyRecordDtl) {
                    JSONObject dimensions = new JSONObject();
                    for (String findField : findFields.keySet()) {
                        Object rmFieldType = findFields.get(findField);
                        // Material is stored as its trade code, or an empty code when none is set,
                        // so it matches the trade_code column selected above.
                        if ("rm_material".equals(findField)) {
                            // 物料编码特殊处理
                            DynamicObject baseData = row.getDynamicObject(findField);
                            String tradeCode = "";
                            if (baseData != null) {
                                tradeCode = baseData.getString("trade_code");
                            }
                            dimensions.put(findField, tradeCode);
                            continue;
                        }
                        // 构建过滤参数
                        if (rmFieldType.equals(FieldTypeEnum.A.getKey())) {
                            DynamicObject baseData = row.getDynamicObject(findField);
                            if (baseData == null) {
                                // An empty reference is stored as 0, which matches the "0" used in
                                // the key for such lines further down.
                                dimensions.put(findField, 0);
                            } else {
                                dimensions.put(findField, baseData.getPkValue());
                            }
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
                // 添加日期过滤参数
                addEntryFindFields.add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_begin as rm_date_begin");
                addEntryFindFields.add("rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_end as rm_date_end");
                // 组装字段
                String findFieldStr = String.join(",", addEntryFindFields);
                // 获取当前单据
                String billNo = billData.getString("rm_agm_number");
                // 排除当前协议号的数据
                filter.and("rm_agm_number", "!=", billNo);
                // 非新增类型须为最新，新增类型无限制，保证当前只对比最新条数
                filter.and(QFilter.of("((rm_apply_type != 'A' AND rm_if_new = true) or rm_apply_type = 'A') "));
                // 过滤开始结束时间不一致的数据
                filter.and(QFilter.of(
                        "rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_begin  != rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_end"));
                DataSet dataSet = RMAlgoQuery.queryDataSet("rm_rc_agreement_apply", "billno," + findFieldStr,
                        filter.toArray(), null);
                // 取出做变更的源单号
                DataSet changeDataSet = RMAlgoQuery
                        .queryDataSet("rm_rc_agreement_apply", "rm_agm_change_main",
                                new QFilter[] { QFilter.of("rm_apply_type != 'A'") }, null)
                        .groupBy(new String[] { "rm_agm_change_main" }).finish();
                // 匹配做变更单据
                dataSet = dataSet.leftJoin(changeDataSet).on("billno", "rm_agm_change_main")
                        .select(dataSet.getRowMeta().getFieldNames(), new String[] { "rm_agm_change_main" }).finish();
                dataSet = dataSet.filter("rm_agm_change_main == null");
                // 过滤后的所需校验数据
                Map<String, List<JSONObject>> rangesByKey = new HashMap<>();
                // 通过条件筛选对比数据
                for (Row row : dataSet) {
                    for (JSONObject dimensions : lineDimensions) {
                        boolean matched = true;
                        List<String> keyList = new ArrayList<>();
                        for (String key : dimensions.keySet()) {
                            Object rowValue = row.get(key);
                            Object lineValue = dimensions.get(key);
                            if (rowValue == null || lineValue == null) {
                                matched = false;
                            } else if (!rowValue.equals(lineValue)) {
                                matched = false;
                            }
                            // The key is made from the current line's values; for a match these
                            // equal the row's values, so a material with trade code X1 and a true
                            // boolean give "X1+true".
                            keyList.add(String.valueOf(lineValue));
                        }
                        if (matched) {
                            String key = String.join("+", keyList);
                            // Several rows can share one key, so their begin/end pairs are
                            // gathered into one list per key.
                            if (rangesByKey.containsKey(key)) {
                                // key已存在，追加日期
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
                // 获取过滤字段映射，提示语使用
                Map<String, IDataEntityProperty> applyProperties = RMEntityHelper
                        .getEntityType("rm_rc_agreement_apply").getAllFields();
                // 过滤条件提示语
                List<String> dimensionNames = new ArrayList<>();
                for (String field : dimensionFields) {
                    // Each configured field name is turned into its display name from the
                    // rm_rc_agreement_apply metadata to tell the user which dimensions clashed.
                    dimensionNames.add(applyProperties.get(field).getDisplayName().getLocaleValue());
                }
                String dimensionText = String.join("+", dimensionNames);
                // 遍历业务单据实体明细
                for (DynamicObject dtl : policyRecordDtl) {
                    DynamicObjectCollection rmRcPolicyDtlDtl = dtl
                            .getDynamicObjectCollection("rm_rc_policy_dtl_dtl");
                    // 获取过滤的key
                    List<String> keyList = new ArrayList<>();
                    // Builds the same "+"-joined key as the matching loop above: trade code or an
                    // empty code for material, primary key text or "0" for references, and plain
                    // text for the other types. Both sides join in the iteration order of their
                    // key sets.
                    for (String findField : findFields.keySet()) {
                        // 物料按编码取值
                        if ("rm_material".equals(findField)) {
                            DynamicObject baseData = dtl.getDynamicObject(findField);
                            keyList.add(baseData != null ? baseData.getString("trade_code") : "");
                            continue;
                        }
                        Object rmFieldType = findFields.get(findField);
                        // 构建过滤参数
                        if (rmFieldType.equals(FieldTypeEnum.A.getKey())) {
                            DynamicObject baseData = dtl.getDynamicObject(findField);
                            if (baseData == null) {
                                keyList.add("0");
                            } else {
                                keyList.add(baseData.getPkValue().toString());
                            }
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
                    // 获取过滤条件的key
                    String key = String.join("+", keyList);
                    // A null list means no other qualifying bill shares this line's dimension
                    // values, so its ranges are not checked; a sub-row missing a date is skipped.
                    List<JSONObject> ranges = rangesByKey.get(key);
                    for (DynamicObject dtlDtl : rmRcPolicyDtlDtl) {
                        Date begin = dtlDtl.getDate("rm_date_begin");
                        Date end = dtlDtl.getDate("rm_date_end");
                        // 与其他协议的日期逐条比较
                        if (ranges != null && begin != null && end != null) {
                            for (JSONObject range : ranges) {
                                Date rmDateBegin = range.getDate("rm_date_begin");
                                Date rmDateEnd = range.getDate("rm_date_end");
                                // 判断日期是否重叠
                                List<DateRange> dateRangeList = new ArrayList<>();
                                dateRangeList.add(new DateRange(begin, end));
                                dateRangeList.add(new DateRange(rmDateBegin, rmDateEnd));
                                boolean hasOverlap = hasOverlap(dateRangeList);
                                if (hasOverlap) {
                                    String seq = "";
                                    // seq is read only when the detail row carries that property;
                                    // otherwise the message omits the line number.
                                    if (dtl.containsProperty("seq")) {
                                        seq = dtl.get("seq").toString();
                                    }
                                    // The error is recorded against the bill, and the check of
                                    // this bill ends at the first clash found.
                                    this.addErrorMessage(dataEntity,
                                            "物料明细行" + seq + ":（" + dimensionText + "）维度下与其他协议日期范围交叉，请检查后重新提交！");
                                    continue bills;
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Appends one select column, with its trailing comma, chosen by the material dimension
         * type: rm_material for ONE, rm_material_group for GROUP and rm_rcd_material_type for ALL.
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

        // （重叠行）两两比较
        boolean hasOverlap(List<DateRange> dateRanges) {
            // Checks every unordered pair once and stops at the first overlap; here it always
            // receives exactly two ranges.
            return IntStream.range(0, dateRanges.size())
                    .anyMatch(i -> IntStream
                            .range(i + 1, dateRanges.size())
                            .anyMatch(j -> isOverlap(dateRanges.get(i), dateRanges.get(j))));
        }

        // （重叠行）判定
        boolean isOverlap(DateRange dr1, DateRange dr2) {
            // Ends count as inclusive, so a range that ends on the day another begins is reported
            // as an overlap.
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
