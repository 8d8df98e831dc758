/*
 * Runs after a rebate agreement application's operation transaction and turns each selected
 * agreement's detail and gear lines into config main, gear and goods records, plus one change-log
 * record per config main. endOperationTransaction sorts agreement ids by the calc mode on their
 * detail lines into common, accumulate, subsection and bundle sets. For agreements that are not
 * new, it first deletes their existing config rows, then runs the split methods for each set.
 * Every split method queries through makeMain. The main-building methods return a map from
 * detail-line id (or agreement id for bundles) to a bill number and a running gear order, and the
 * gear and goods methods read that map, so main must be built first. All saves go through
 * divideSave, which saves in batches of 2000 and then flushes the rest with a threshold of 1.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;
import cn.romens.cloud.xdepot.plugin.op.RMAbstractOperationServicePlugIn;
import cn.romens.cloud.xfactory.exception.RMBizException;

import com.alibaba.druid.support.logging.Log;
import com.alibaba.druid.support.logging.LogFactory;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.gmscm.rc.rcd.core.DBRoute;
import yrpg.gmscm.rc.rcd.core.orm.IdGenerator;
import yrpg.gmscm.rc.rcd.core.orm.KDIdGenerator;
import yrpg.gmscm.rc.rcd.enumerate.AgmApplyTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.CalcmodeEnum;
import yrpg.gmscm.rc.rcd.enumerate.ClientTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.MaterialTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.RcTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;
import yrpg.gmscm.rc.rcd.tools.Const;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;
import yrpg.gmscm.rc.rcd.tools.SaveRecalculationLog;

/**
 * 保存后拆分影响力电子协议配置表数据
 */
public class AgmSplitConfigOpPlugin extends RMAbstractOperationServicePlugIn {

    Log log = LogFactory.getLog(AgmSplitConfigOpPlugin.class);

    /**
     * Used only by splitAgmBundleGear to assign gear ids before the gears are saved, so bundle
     * coefficient rows can point at them by id.
     */
    IdGenerator idGenerator = new KDIdGenerator();

    // 主表子表前缀
    final String prefixDtl = "rm_rc_policyrecord_dtl.";

    // 主表子子表前缀
    final String prefixDtlDtl = "rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.";


    /**
     * Maps each rm_rc_config_main field (key) to its source path on the agreement query (value).
     * The values also serve as select columns for makeMain. Paths that start with prefixDtl read
     * the detail entry, and paths that start with prefixDtlDtl read its sub-entry. Selecting a
     * sub-entry path fans the result out to one row per gear line.
     */
    private final Map<String, String> rmRcConfigMainMapAgm = new HashMap<String, String>() {
        {
            put("rm_rc_mode_type", prefixDtl + "yrgp_rb_mode_type");
            put("rm_calc_mode", prefixDtl + "yrpg_calculation");
            put("rm_datum_date", prefixDtl + "yrpg_benchmark_date");
            put("rm_calc_datum", prefixDtl + "yrpg_calcu_basis");
            put("rm_calculate_rule", prefixDtl + "yrpg_calculate_rule");
            put("rm_if_filter_supplier", prefixDtl + "yrpg_is_pur_upstream");
            put("rm_rc_policyrecord_dtl", prefixDtl + "id");
            put("rm_rc_policy_dtl_dtl", prefixDtlDtl + "id");
            put("rm_agm_entry_number", prefixDtl + "yrpg_entry_key");
            put("rm_protocolid", "id");
            put("rm_protocol_name", "rm_name");
            put("rm_business", "org");
            put("rm_marketorg", "rm_saleorg");
            put("rm_rc_type", "rm_rc_type");
            put("rm_policy_year", "rm_agreement_year");
            put("rm_customer_type", "rm_cus_latitude");
            put("rm_sales_team", "yrpg_sales_team");
            put("rm_cost_type", prefixDtl + "yrpg_rebate_expense");
            put("rm_agreetypes", "rm_agm_type");
        }
    };


    /**
     * The values here are not base-query fields but columns that makeMain adds through its left
     * joins (rm_field, rm_rc_config_order_field, rm_formula, rm_datum_date_field,
     * rm_rc_config_biz_info_number). For that reason they are applied separately, after the main
     * mapping, and never added to the select list.
     */
    private final Map<String, String> rmRcConfigMainMapOther = new HashMap<String, String>() {
        {
            put("rm_calc_datum_field", "rm_field");
            put("rm_biz_order_field", "rm_rc_config_order_field");
            put("rm_formula", "rm_formula");
            put("rm_datum_date_field", "rm_datum_date_field");
            put("rm_rc_biz_name", "rm_rc_config_biz_info_number");
        }
    };


    /**
     * Maps rm_rc_config_gear fields to source paths. The split methods also copy these same value
     * paths into a JSONObject to build a synthetic zero-start gear, so every value here must be a
     * column in the gear queries.
     */
    private final Map<String, String> rmRcConfigGearMapAgm = new HashMap<String, String>() {
        {
            put("rm_begin_value", prefixDtlDtl + "rm_begin");
            put("rm_end_value", prefixDtlDtl + "rm_end");
            put("rm_rc_coefficient", prefixDtlDtl + "rm_rc_coefficient");
            put("yrpg_special_price", prefixDtlDtl + "yrpg_standard_price");
            put("yrpg_end_selling_price", prefixDtlDtl + "yrpg_end_selling_price");
            put("rm_start_date", prefixDtlDtl + "rm_date_begin");
            put("rm_end_date", prefixDtlDtl + "rm_date_end");
            put("rm_source_bill_entity", prefixDtlDtl + "id");
            put("rm_filter_supplier", prefixDtl + "yrpg_pur_upstream");
            put("rm_customer_type", "rm_cus_latitude");
            put("rm_protocol_no", "rm_agm_number");
            put("rm_rc_coefficient_two", prefixDtlDtl + "yrpg_special_price");
        }
    };


    /**
     * The goods map's values supply rm_material_latitude, which makeMain's material case
     * expression needs, and the detail-line id that keys the cu/segm number map.
     */
    private final Map<String, String> rmRcConfigGoodsMapAgm = new HashMap<String, String>() {
        {
            // 政策单号
            put("rm_policyrecord_billno", "rm_agm_number");
            // 商品类型
            put("rm_goods_type", "rm_material_latitude");
            // 政策单明细行ID
            put("rm_gear_id_no", prefixDtl + "id");

        }
    };


    /**
     * Fields copied into the change-log JSON. saveAgm copies an entry only when its value is also
     * a value of rmRcConfigMainMapAgm. All three values here (rm_rc_type, rm_saleorg, org) are, so
     * all three are copied.
     */
    private final Map<String, String> rmRcProtocolChangedMapAgm = new HashMap<String, String>() {
        {
            put("rm_rc_type", "rm_rc_type");
            put("rm_marketorg", "rm_saleorg");
            put("rm_business", "org");
        }
    };

    /**
     * 准备需要的字段数据
     *
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // endOperationTransaction reads detail lines with yrpg_calculation.number,
        // rm_material_bundle, rm_apply_type and rm_agm_number from the data entities. Those
        // properties are only loaded if they are listed here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("rm_calcmode");
        fieldKeys.add("rm_calcmode.number");
        fieldKeys.add("rm_material_bundle");
        fieldKeys.add("rm_rc_calcrule");
        fieldKeys.add("yrpg_calculation");
        fieldKeys.add("rm_rc_policyrecord_dtl");
        fieldKeys.add(prefixDtl + "yrpg_calculation");
        fieldKeys.add("yrpg_calculation.number");
        fieldKeys.add(prefixDtl + "yrpg_calculation.number");
        fieldKeys.add("rm_apply_type");
        fieldKeys.add("rm_agm_number");

    }

    /**
     * 在事务中按计算规则拆分协议配置
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Joins or opens a transaction so that deletes and all batched saves commit or roll back
        // together. Any exception marks rollback and is rethrown as RMBizException carrying the
        // full stack trace text, and the handle is always closed in finally.
        TXHandle tx = TX.required();
        try {
            DynamicObject[] dynamicObjects = e.getDataEntities();

            // 根据不同的计算规则，汇总不同的计算规则的id
            Set<Object> commonList = new HashSet<>();  //普通档计算规则
            // All four sets hold agreement primary keys, not detail-line ids. An agreement whose
            // lines use different calc modes can therefore land in more than one set and be split
            // once per set.
            Set<Object> accumulateList = new HashSet<>();  //累退档计算规则
            Set<Object> subsectionList = new HashSet<>();  //分段档计算规则
            Set<Object> bundleIDList = new HashSet<>();  //配比档计算规则

            // 收集需要作废的协议配置
            Set<String> agmNumbers = new HashSet<>();

            // A line with no calc mode makes rmCalcMode null, and getString throws. The whole
            // operation then rolls back through the catch below.
            for (DynamicObject dynamicObject : dynamicObjects) {
                // 获取协议配置明细
                DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(prefixDtl.substring(0, prefixDtl.length() - 1));
                // 遍历协议配置明细的计算规则
                for (DynamicObject row : collection) {
                    DynamicObject rmCalcMode = row.getDynamicObject("yrpg_calculation");
                    String number = rmCalcMode.getString("number");

                    if (Objects.equals(CalcmodeEnum.COMMON.getKey(), number)) {
                        commonList.add(dynamicObject.getPkValue());
                        continue;
                    }

                    // An accumulate line on an agreement flagged rm_material_bundle goes to the
                    // bundle set instead of the accumulate set. The flag is read from the
                    // agreement, not the line.
                    if (Objects.equals(CalcmodeEnum.ACCUMULATE.getKey(), number)) {
                        // 是否归属多个商品（不区分品规=是）
                        if (dynamicObject.getBoolean("rm_material_bundle")) {
                            bundleIDList.add(dynamicObject.getPkValue());
                            continue;
                        }
                        accumulateList.add(dynamicObject.getPkValue());
                    }
                    if (Objects.equals(CalcmodeEnum.SUBSECTION.getKey(), number)) {
                        subsectionList.add(dynamicObject.getPkValue());
                    }

                }
                // Any apply type other than NEW collects the agreement number, so its previously
                // generated config rows are removed before new ones are built.
                String rmApplyType = dynamicObject.getString("rm_apply_type");

                if (!rmApplyType.equals(AgmApplyTypeEnum.NEW.getKey())) {
                    agmNumbers.add(dynamicObject.getString("rm_agm_number"));
                }

            }


            // 删掉之前存在的配置
            if (agmNumbers.size() != 0) {
                // Must run before the splits. Otherwise the rows just built under the same
                // agreement number would be deleted too.
                deleteConfigInfo(agmNumbers);
            }

            // 拆分协议配置
            if (commonList.size() != 0) {
                splitAgmRule(commonList);
            }

            // Accumulate and subsection are handled together because both key their number maps by
            // detail-line id, so the gear and goods steps can serve both from one merged map.
            if (accumulateList.size() != 0 || subsectionList.size() != 0) {

                Set<Object> allCuSegm = new HashSet<>();
                allCuSegm.addAll(accumulateList);
                allCuSegm.addAll(subsectionList);

                Map<Object, JSONObject> agmCuSegmMap = new HashMap<>();
                // 拆分影响力电子协议配置（累退档、分段档）
                if (accumulateList.size() != 0) {
                    agmCuSegmMap.putAll(splitAgmCuSegmMain(accumulateList, CalcmodeEnum.ACCUMULATE.getKey()));
                }
                if (subsectionList.size() != 0) {
                    agmCuSegmMap.putAll(splitAgmCuSegmMain(subsectionList, CalcmodeEnum.SUBSECTION.getKey()));
                }

                // 拆分影响力电子协议计算周期
                splitAgmCuSegmGear(allCuSegm, agmCuSegmMap);
                // 拆分影响力电子协议计算商品
                splitPolicyRecordGoods(allCuSegm, agmCuSegmMap);
            }

            if (bundleIDList.size() != 0) {
                // Bundles are built as accumulate mode, and their map is keyed by agreement id.
                // splitPolicyRecordGoods falls back to that key when no detail-line id matches.
                Map<Object, JSONObject> bundleNumberMap = splitAgmBundleMain(bundleIDList, CalcmodeEnum.ACCUMULATE.getKey());
                splitAgmBundleGear(bundleIDList, bundleNumberMap);
                splitPolicyRecordGoods(bundleIDList, bundleNumberMap);
            }

            tx.commit();
        } catch (Exception exception) {
            tx.markRollback();
            // The stack trace text becomes the exception message, so the full trace is what
            // surfaces to the caller.
            throw new RMBizException(getStackTraceAsString(exception));
        } finally {
            tx.close();
        }


    }

    /**
     * 删除之前存在的配置数据
     *
     * @param agmNumbers 需要删除的政策单号
     */
    private void deleteConfigInfo(Set<String> agmNumbers) {
        // Each agreement number is one batch parameter row. The same list drives all three
        // deletes, matched on the columns that receive rm_agm_number when the rows are built:
        // config main rm_policyrecord_number, gear rm_protocol_no, and goods
        // rm_policyrecord_billno.
        List<Object[]> params = new ArrayList<>();
        for (String key : agmNumbers) {
            params.add(new Object[]{key});
        }
        if (params.size() != 0) {
            DB.executeBatch(DBRoute.rcDbRoute(), "DELETE FROM rm_rc_config_main WHERE frm_policyrecord_number = ? ", params);
            DB.executeBatch(DBRoute.rcDbRoute(), "DELETE FROM rm_rc_config_gear WHERE frm_protocol_no = ? ", params);
            DB.executeBatch(DBRoute.rcDbRoute(), "DELETE FROM rm_rc_config_goods WHERE frm_policyrecord_billno = ? ", params);
        }

    }

    /**
     * 构造算法语句（多表关联计算）
     */
    private DataSet makeMain(String fields, Set<Object> idList) {
        // Base query on rm_rc_agreement_apply limited to idList. Beyond the caller's fields, it
        // always adds client, client group, apply type, rc type number, material group, sales team
        // number, trade code and material. The row count follows the deepest entry level among the
        // selected fields.
        DataSet dataSet = RMAlgoQuery.queryDataSet("rm_rc_agreement_apply", fields + ",rm_client,rm_client_group,rm_apply_type,rm_rc_type.number as rm_rc_type_number," +
                "rm_rc_policyrecord_dtl.rm_material_group as rm_material_group," +
                "yrpg_sales_team.number as rm_sales_team_number," +
                "rm_rc_policyrecord_dtl.rm_material.trade_code as trade_code," +
                "rm_rc_policyrecord_dtl.rm_material as rm_material", new QFilter[]{new QFilter("id", "in", idList)}, null);


        // 获取关联数据表多个字段的关联
        DataSet rmRcRebateType = RMAlgoQuery.queryDataSet("rm_rc_rebate_type", "id,rm_rc_config_biz_info,rm_rc_config_biz_info.number as rm_rc_config_biz_info_number", new QFilter[0], null);
        // Left join on rebate type so that rows with no match are kept, with null biz info. Its
        // biz info id is the key for the next two joins. The reference tables are read with no
        // filter.
        dataSet = dataSet.leftJoin(rmRcRebateType).on("rm_rc_type", "id").select(dataSet.getRowMeta().getFieldNames(),
                new String[]{"rm_rc_config_biz_info", "rm_rc_config_biz_info_number"}).finish();
        DataSet rmRcConfigBizCalc = RMAlgoQuery.queryDataSet("rm_rc_config_biz_calc", "rm_rc_calcu_basis,rm_field,rm_rc_config_biz_info", new QFilter[0], null);
        // Matches on both the line's calc basis and the biz info to pick rm_field. This becomes
        // rm_calc_datum_field through rmRcConfigMainMapOther.
        dataSet = dataSet.leftJoin(rmRcConfigBizCalc).on(prefixDtl + "yrpg_calcu_basis", "rm_rc_calcu_basis")
                .on("rm_rc_config_biz_info", "rm_rc_config_biz_info").select(dataSet.getRowMeta().getFieldNames(), new String[]{"rm_field"}).finish();
        DataSet rmRcConfigDatumDate = RMAlgoQuery.queryDataSet("rm_rc_config_datum_date", "rm_datum_date,rm_rc_config_biz_info,rm_field as rm_datum_date_field", new QFilter[0], null);
        // Same two-key pattern for the datum date. The field is renamed rm_datum_date_field so it
        // does not collide with rm_field from the previous join.
        dataSet = dataSet.leftJoin(rmRcConfigDatumDate).on("rm_rc_config_biz_info", "rm_rc_config_biz_info").on(prefixDtl + "yrpg_benchmark_date", "rm_datum_date")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"rm_datum_date_field"}).finish();
        DataSet rmRcCalculateRule = RMAlgoQuery.queryDataSet("rm_rc_calculate_rule", "id,rm_formula_field as rm_formula,rm_rc_config_order,rm_rc_config_order_field", new QFilter[0], null);
        // The line's calculate rule supplies the order field and formula column.
        dataSet = dataSet.leftJoin(rmRcCalculateRule).on(prefixDtl + "yrpg_calculate_rule", "id")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"rm_rc_config_order_field", "rm_formula"}).finish();

        // 增加字段
        // 将客户放到rm_ety_customer_type中
        dataSet = dataSet.addField("case when rm_cus_latitude = '" + ClientTypeEnum.ONE.getKey() + "' then rm_client " +
                        "when rm_cus_latitude = '" + ClientTypeEnum.GROUP.getKey() + "' then rm_client_group else rm_client end",
                "rm_ety_customer_type");
        // Same pattern for goods: ONE gives the material, GROUP gives the material group,
        // otherwise the material. rm_material_latitude must be selected, which the goods map and
        // splitAgmBundleMain both supply.
        dataSet = dataSet.addField("case when rm_material_latitude = '" + MaterialTypeEnum.ONE.getKey() + "' then rm_material " +
                        "when rm_material_latitude = '" + MaterialTypeEnum.GROUP.getKey() + "' then rm_material_group else rm_material end",
                "rm_limit_value");
        // The goods and bundle-coefficient rows read the trade code under this alias.
        dataSet = dataSet.addField("trade_code", "rm_limit_code");
        return dataSet;
    }


    /**
     * 正常（not many）
     *
     * @param idList 协议单id
     */
    private void splitAgmRule(Set<Object> idList) {
        // 准备协议
        List<DynamicObject> newConfigMainList = new ArrayList<>();
        // 准备梯度
        List<DynamicObject> newConfigGearList = new ArrayList<>();
        // 准备商品
        List<DynamicObject> newConfigGoodsList = new ArrayList<>();
        // 准备协议变更汇总表
        List<DynamicObject> newPolicyRecordList = new ArrayList<>();

        // The union of all three maps includes sub-entry paths, so each row is one gear line. Each
        // row yields its own main, gear, goods and change-log record.
        HashSet<String> queryFields = new HashSet<>(rmRcConfigMainMapAgm.values());
        queryFields.addAll(rmRcConfigGearMapAgm.values());
        queryFields.addAll(rmRcConfigGoodsMapAgm.values());

        String selectFields = queryFields.stream().map(Object::toString).collect(Collectors.joining(","));
        DataSet dataSet = makeMain(selectFields, idList);
        // 获取主表map
        Map<String, String> mainFieldMap = new HashMap<>(rmRcConfigMainMapAgm);

        // The sequence runs over the whole dataset, not per agreement. For example, rows for A001,
        // A001, B002 get A001_0001, A001_0002, B002_0003.
        int sequence = 1;

        // 获取业务平台主键
        Map<String, String> agmBusiness = new HashMap<>();

        // 遍历所有的主表信息构造主表、梯度表、计算商品、协议变更汇总表信息
        for (Row row : dataSet) {

            // Duplicate entry keys keep the last agreement number. The filter below uses keys and
            // values as two separate IN lists, so an entry number and an agreement number are
            // matched independently.
            agmBusiness.put(row.getString(prefixDtl + "yrpg_entry_key"), row.getString("rm_agm_number"));


            DynamicObject newConfigMain = assembleConfigMain(row, mainFieldMap, sequence, CalcmodeEnum.COMMON.getKey());

            // 反填主表的单号 并放入主表表集合
            String billno = newConfigMain.getString("billno");
            // 构造梯度表 并放入梯度表集合
            DynamicObject newConfigGear = assembleConfigGear(row, sequence, billno);
            // 构造商品表 并放入商品表集合
            DynamicObject newConfigGoods = assembleGoods(row, billno);
            // 构造协议变更汇总表 并放入协议变更汇总表表集合
            DynamicObject newPolicyRecord = saveAgm(row, billno);

            newPolicyRecordList.add(newPolicyRecord);
            newConfigMainList.add(newConfigMain);
            newConfigGearList.add(newConfigGear);
            newConfigGoodsList.add(newConfigGoods);

            // The four lists grow in lockstep, so they reach the 2000 threshold on the same row
            // and are saved together.
            divideSave(newConfigMainList, 2000);
            divideSave(newConfigGearList, 2000);
            divideSave(newConfigGoodsList, 2000);
            divideSave(newPolicyRecordList, 2000);

            sequence += 1;
        }

        // 再次对集合进行处理，防止有遗漏
        divideSave(newConfigMainList, 1);
        divideSave(newConfigGearList, 1);
        divideSave(newConfigGoodsList, 1);
        divideSave(newPolicyRecordList, 1);

        QFilter qFilter = new QFilter("rm_rcd_calc_result_biz.rm_agm_entry_number", "in", agmBusiness.keySet());
        qFilter.and("rm_agreementno", "in", agmBusiness.values());

        DataSet rmRcdCalcResult = RMAlgoQuery.queryDataSet("rm_rcd_calc_result",
                "rm_rcd_calc_result_biz.rm_rc_dataid as rm_rc_dataid,rm_rcd_calc_result_biz.rm_agm_entry_number as rm_agm_entry_number,rm_agreementno",
                qFilter.toArray(), null);

        // Produces one dataset per distinct (entry number, agreement number) pair. Each non-empty
        // group becomes one rm_agm_entry_business bill with one entry row per rm_rc_dataid.
        DataSet[] dataSets = rmRcdCalcResult.splitByGroup(new String[]{"rm_agm_entry_number", "rm_agreementno"});

        List<DynamicObject> entryBusinessList = new ArrayList<>();
        for (DataSet dataResult : dataSets) {
            if (!dataResult.isEmpty()) {
                DynamicObject rmAgmEntryBusiness = BusinessDataServiceHelper.newDynamicObject("rm_agm_entry_business");

                // Empty strings mark "not yet read". The first row of the group fills both values,
                // and because the group is keyed on them, later rows carry the same values.
                String agmEntryNumber = "";
                String agreementNo = "";

                for (Row row : dataResult) {
                    if ("".equals(agmEntryNumber)) {
                        agmEntryNumber = row.getString("rm_agm_entry_number");
                    }
                    if ("".equals(agreementNo)) {
                        agreementNo = row.getString("rm_agreementno");
                    }

                    DynamicObject newEntry = rmAgmEntryBusiness.getDynamicObjectCollection("rm_agm_entry_business_e").addNew();
                    newEntry.set("rm_business_list", row.getString("rm_rc_dataid"));
                }
                rmAgmEntryBusiness.set("rm_agm_entry_number", agmEntryNumber);
                String billNo = GetFieldsHelper.getBillNo(rmAgmEntryBusiness);
                rmAgmEntryBusiness.set("billno", billNo);
                rmAgmEntryBusiness.set("rm_agm_number", agreementNo);
                entryBusinessList.add(rmAgmEntryBusiness);

                // Batched like the config lists, and flushed after the loop with a threshold of 1.
                divideSave(entryBusinessList, 2000);
            }


        }
        divideSave(entryBusinessList, 1);


    }


    // 构造新的协议变更汇总表
    public DynamicObject saveAgm(Row row, String calcBillNo) {
        // Builds the change-log JSON from the row. The object returned by SaveRecalculationLog is
        // added to the caller's list and saved there in batches.
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : rmRcProtocolChangedMapAgm.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // 判断主表配置里面有没有这个键值，进行过滤
            if (rmRcConfigMainMapAgm.containsValue(value)) {
                jsonObject.put(key, row.get(value));
            }
        }

        jsonObject.put("rm_protocol_no", row.getString("rm_agm_number"));

        // The "new" remark is also the default, so an apply type matching none of the three keys
        // is logged as new.
        String remark = "返利协议-新增";
        if (row.getString("rm_apply_type").equals(AgmApplyTypeEnum.NEW.getKey())) {
            remark = "返利协议-新增";
        }
        if (row.getString("rm_apply_type").equals(AgmApplyTypeEnum.CHANGE.getKey())) {
            remark = "返利协议-变更";
        }
        if (row.getString("rm_apply_type").equals(AgmApplyTypeEnum.STOP.getKey())) {
            remark = "返利协议-终止";
        }

        return SaveRecalculationLog.saveProtocolChanged(jsonObject, calcBillNo, remark);


    }


    /**
     * 构造协议配置单的方法
     *
     * @param row              协议配置的所有数据
     * @param policyRecordMap  协议配置主表Map
     * @param sequence         设置的协议配置单的计数
     * @param calcType         计算模式
     * @return 返回构造好的一个协议配置单
     */
    private DynamicObject assembleConfigMain(Row row, Map<String, String> policyRecordMap, int sequence, String calcType) {
        // Builds one config main from a query row. Only fields in policyRecordMap are copied,
        // which lets callers drop mappings whose source column was not selected.
        DynamicObject newConfigMain = BusinessDataServiceHelper.newDynamicObject("rm_rc_config_main");
        newConfigMain.set("rm_policyrecord_number", row.get("rm_agm_number")); //政策单
        String format = String.format("%04d", sequence);

        // The bill number is the agreement number, an underscore, and the zero-padded sequence.
        // For example, "A001" with sequence 7 gives "A001_0007". Sequences of 10000 or more give
        // five digits. saveBundleCoefficient later cuts at the last underscore.
        String billNo = row.get("rm_agm_number").toString() + "_" + format;
        newConfigMain.set("billno", billNo);
        newConfigMain.set("billstatus", StatusEnum.C.getKey());
        newConfigMain.set("rm_version", 1);
        newConfigMain.set("rm_is_assign_goods", true);

        // 判断物料维度
        String rmMaterialLatitude = row.getString("rm_material_latitude");
        // Goods are marked as assigned unless the material latitude is ALL.
        if (MaterialTypeEnum.ALL.getKey().equals(rmMaterialLatitude)) {
            newConfigMain.set("rm_is_assign_goods", false);
        }
        newConfigMain.set("rm_agreement_type", "B");

        // rm_sales_team is copied like any other field, and its number is also translated through
        // salesTeamContrast. A number missing from that table stores null.
        for (String field : policyRecordMap.keySet()) {
            if ("rm_sales_team".equals(field)) {
                newConfigMain.set(field, row.get(policyRecordMap.get(field)));
                String rmSalesTeamNumber = row.getString("rm_sales_team_number");
                newConfigMain.set("rm_sales_team_number", salesTeamContrast.get(rmSalesTeamNumber));
                continue;
            }
            newConfigMain.set(field, row.get(policyRecordMap.get(field)));
        }
        // Common mode uses "billno" as the model dimension. Other modes choose by rc type number:
        // EXP_BUSINESSLIST gives yrpg_ds_cust_name, INVOICE_ACCOUNT gives yrpg_cusid, and anything
        // else gives an empty string.
        if (calcType.equals(CalcmodeEnum.COMMON.getKey())) {
            newConfigMain.set("rm_model_dimension", "billno");
        } else {
            String rmRcType = row.getString("rm_rc_type_number");
            String customer = "";
            if (rmRcType.equals(RcTypeEnum.EXP_BUSINESSLIST.getKey())) {
                customer = "yrpg_ds_cust_name";
            } else if (rmRcType.equals(RcTypeEnum.INVOICE_ACCOUNT.getKey())) {
                customer = "yrpg_cusid";
            }
            newConfigMain.set("rm_model_dimension", customer);
        }


        // 特殊字段设置
        rmRcConfigMainMapOther.keySet().forEach(key -> newConfigMain.set(key, row.get(rmRcConfigMainMapOther.get(key))));

        return newConfigMain;
    }

    // 因影响力电子协议配置表的销售团队字段不是关联的，需要转一次
    private final Map<String, String> salesTeamContrast = new HashMap<String, String>() {
        {
            put("01", "01");
            put("02", "03");
            put("03", "02");
            put("04", "02");
        }
    };


    /**
     * 构造协议配置周期表（梯度表）的方法
     *
     * @param row      协议配置的所有数据
     * @param sequence 设置的协议配置单的计数
     * @param billNo   构造配置平台的协议配置单号
     * @return 返回构造好的一个协议配置周期
     */

    private DynamicObject assembleConfigGear(Row row, int sequence, String billNo) {
        // billno and rm_protocol_calc_no both carry the config main's bill number, which ties the
        // gear to its main. rm_order is the gear's position within that bill.
        DynamicObject newConfigGear = BusinessDataServiceHelper.newDynamicObject("rm_rc_config_gear");
        newConfigGear.set("billno", billNo);
        newConfigGear.set("rm_protocol_calc_no", billNo);
        newConfigGear.set("billstatus", StatusEnum.C.getKey());
        newConfigGear.set("rm_order", sequence);
        newConfigGear.set("rm_version", 1);

        //客户字段
        newConfigGear.set("rm_ety_customer_type", row.get("rm_ety_customer_type"));


        // 构建梯度表字段
        rmRcConfigGearMapAgm.keySet().forEach(key -> newConfigGear.set(key, row.get(rmRcConfigGearMapAgm.get(key))));

        // A gear whose begin equals its end is made open-ended. For example, begin 100 and end 100
        // becomes begin 100 and end Const.MAX_GEAR_NUM.
        if (newConfigGear.getBigDecimal("rm_begin_value").compareTo(newConfigGear.getBigDecimal("rm_end_value")) == 0) {
            newConfigGear.set("rm_begin_value", newConfigGear.getBigDecimal("rm_end_value"));
            newConfigGear.set("rm_end_value", Const.MAX_GEAR_NUM);
        }
        return newConfigGear;
    }

    /**
     * 构造协议配置周期表（梯度表）的方法
     *
     * @param row      协议配置的所有数据
     * @param sequence 设置的协议配置单的计数
     * @param billNo   构造配置平台的协议配置单号
     * @return 返回构造好的一个协议配置周期
     */

    private DynamicObject assembleConfigGear(JSONObject row, int sequence, String billNo) {
        // Same as the Row overload, but reads a JSONObject keyed by source paths. The split
        // methods use it to build the synthetic zero-start gear, so the same begin-equals-end rule
        // applies to it.
        DynamicObject newConfigGear = BusinessDataServiceHelper.newDynamicObject("rm_rc_config_gear");
        newConfigGear.set("billno", billNo);
        newConfigGear.set("rm_protocol_calc_no", billNo);
        newConfigGear.set("billstatus", StatusEnum.C.getKey());
        newConfigGear.set("rm_order", sequence);
        newConfigGear.set("rm_version", 1);

        //客户字段
        newConfigGear.set("rm_ety_customer_type", row.get("rm_ety_customer_type"));


        // 构建梯度表字段
        rmRcConfigGearMapAgm.keySet().forEach(key -> newConfigGear.set(key, row.get(rmRcConfigGearMapAgm.get(key))));

        if (newConfigGear.getBigDecimal("rm_begin_value").compareTo(newConfigGear.getBigDecimal("rm_end_value")) == 0) {
            newConfigGear.set("rm_begin_value", newConfigGear.getBigDecimal("rm_end_value"));
            newConfigGear.set("rm_end_value", Const.MAX_GEAR_NUM);
        }
        return newConfigGear;
    }

    /**
     * 构造商品限制表根据传入的行数据在协议配置商品表中构建一行数据
     *
     * @param row    需要制造的新行（商品限制表）
     * @param billno 配置平台的协议配置单号
     * @return 构造成功的dynamicObject（商品限制表）
     */

    private DynamicObject assembleGoods(Row row, String billno) {
        // The map copy runs after these sets, so the mapped rm_goods_type (from
        // rm_material_latitude) replaces the "A" set here. The bill number links the goods row to
        // its config main.
        DynamicObject newConfigGoods = BusinessDataServiceHelper.newDynamicObject("rm_rc_config_goods");
        newConfigGoods.set("billstatus", StatusEnum.C.getKey());
        newConfigGoods.set("rm_goods_type", "A");
        newConfigGoods.set("rm_limit_value", row.get("rm_limit_value"));
        newConfigGoods.set("rm_limit_code", row.get("rm_limit_code"));
        newConfigGoods.set("rm_version", 1);
        newConfigGoods.set("billno", billno);
        // 构建商品表字段
        rmRcConfigGoodsMapAgm.keySet().forEach(key -> newConfigGoods.set(key, row.get(rmRcConfigGoodsMapAgm.get(key))));
        return newConfigGoods;
    }


    /**
     * 构造主表
     *
     * @param idList 协议配置单id集合
     */
    private Map<Object, JSONObject> splitAgmCuSegmMain(Set<Object> idList, String calcType) {
        // 准备单号序列
        Map<Object, JSONObject> numberMap = new HashMap<>();

        // 准备协议
        List<DynamicObject> newConfigMainList = new ArrayList<>();

        // 准备协议变更汇总表
        List<DynamicObject> newPolicyRecordList = new ArrayList<>();

        // 准备数据
        HashSet<String> queryFields = new HashSet<>(rmRcConfigMainMapAgm.values());
        queryFields.addAll(rmRcConfigGearMapAgm.values());
        queryFields.addAll(rmRcConfigGoodsMapAgm.values());
        // Dropping sub-entry paths leaves one row per detail line instead of per gear, so each
        // detail line gets exactly one config main.
        queryFields.removeIf(field -> field.contains("rm_rc_policy_dtl_dtl"));


        String selectFields = queryFields.stream().map(Object::toString).collect(Collectors.joining(","));
        DataSet dataSet = makeMain(selectFields, idList);

        // 获取主表数据
        Map<String, String> mainFieldMap = new HashMap<>(rmRcConfigMainMapAgm);
        // Removes mappings whose source column was just dropped, such as rm_rc_policy_dtl_dtl.
        // Otherwise assembleConfigMain would read a column the dataset lacks.
        mainFieldMap.entrySet().removeIf(entry -> !queryFields.contains(entry.getValue()));

        int sequence = 1;

        for (Row row : dataSet) {
            DynamicObject newConfigMain = assembleConfigMain(row, mainFieldMap, sequence, calcType);
            // 反填主表的单号 并放入主表表集合
            String billno = newConfigMain.getString("billno");
            // 建立对应关系
            JSONObject numberInfo = new JSONObject();
            numberInfo.put("billno", billno);
            numberInfo.put("sequence", 1);
            // Keyed by detail-line id. The sequence value 1 is the order the next gear of this
            // line will get, and splitAgmCuSegmGear advances it.
            numberMap.put(row.get(prefixDtl + "id"), numberInfo);
            newConfigMainList.add(newConfigMain);
            // 构造协议变更汇总表并放入集合
            DynamicObject newPolicyRecord = saveAgm(row, billno);
            newPolicyRecordList.add(newPolicyRecord);

            divideSave(newConfigMainList, 2000);
            divideSave(newPolicyRecordList, 2000);
            sequence += 1;
        }
        divideSave(newConfigMainList, 1);
        divideSave(newPolicyRecordList, 1);
        return numberMap;
    }

    /**
     * 构造影响力电子协议周期
     *
     * @param numberMap 单号对应关系
     */
    private void splitAgmCuSegmGear(Set<Object> idList, Map<Object, JSONObject> numberMap) {

        List<DynamicObject> newConfigGearList = new ArrayList<>();

        // Keeps sub-entry paths, so rows are per gear line. Each row finds its detail line's bill
        // and next order in numberMap, so every detail id here must have been added by
        // splitAgmCuSegmMain.
        HashSet<String> queryFields = new HashSet<>(rmRcConfigMainMapAgm.values());

        queryFields.addAll(rmRcConfigGearMapAgm.values());
        queryFields.addAll(rmRcConfigGoodsMapAgm.values());

        String selectFields = queryFields.stream().map(Object::toString).collect(Collectors.joining(","));
        DataSet dataSet = makeMain(selectFields, idList);

        // Reused for every synthetic gear. Each use overwrites every gear source path plus
        // rm_ety_customer_type, which are the only keys assembleConfigGear reads.
        JSONObject rowAppend = new JSONObject();

        for (Row row : dataSet) {
            // 获取政策记录行id
            Object keyId = row.get(prefixDtl + "id");

            JSONObject jsonObject = numberMap.get(keyId);

            Integer sequence = jsonObject.getInteger("sequence");
            String billno = jsonObject.getString("billno");

            // 当多个梯度的行第一档不是从零开始的，需要添加新的一行
            if (sequence == 1) {
                if (row.getBigDecimal(prefixDtlDtl + "rm_begin").compareTo(BigDecimal.ZERO) != 0) {
                    rmRcConfigGearMapAgm.forEach((key, value) -> rowAppend.put(value, row.get(value)));
                    rowAppend.put(prefixDtlDtl + "rm_end", rowAppend.get(prefixDtlDtl + "rm_begin"));
                    rowAppend.put(prefixDtlDtl + "rm_begin", BigDecimal.ZERO);
                    rowAppend.put(prefixDtlDtl + "rm_rc_coefficient", BigDecimal.ZERO);
                    rowAppend.put(prefixDtlDtl + "yrpg_special_price", BigDecimal.ZERO);
                    rowAppend.put(prefixDtlDtl + "yrpg_standard_price", BigDecimal.ZERO);
                    rowAppend.put(prefixDtlDtl + "yrpg_end_selling_price", BigDecimal.ZERO);
                    rowAppend.put("rm_ety_customer_type", row.get("rm_ety_customer_type"));
                    DynamicObject newConfigGear = assembleConfigGear(rowAppend, sequence, billno);
                    newConfigGearList.add(newConfigGear);
                    sequence += 1;
                }
            }
            DynamicObject newConfigGear = assembleConfigGear(row, sequence, billno);
            newConfigGearList.add(newConfigGear);
            divideSave(newConfigGearList, 2000);
            sequence += 1;
            // Stores the advanced order back into the shared map entry, so the next gear of the
            // same detail line continues the numbering.
            jsonObject.put("sequence", sequence);
            numberMap.put(keyId, jsonObject);
        }
        divideSave(newConfigGearList, 1);

    }

    /**
     * 构造影响力电子协议计算商品
     *
     * @param idList      协议配置单id集合
     * @param numberMapAll 单号对应关系
     */
    private void splitPolicyRecordGoods(Set<Object> idList, Map<Object, JSONObject> numberMapAll) {
        List<DynamicObject> newConfigGoodsList = new ArrayList<>();

        // Goods and main fields without sub-entry paths give one goods row per detail line.
        HashSet<String> queryFields = new HashSet<>(rmRcConfigGoodsMapAgm.values());
        queryFields.addAll(rmRcConfigMainMapAgm.values());
        queryFields.removeIf(field -> field.contains("rm_rc_policy_dtl_dtl"));

        String selectFields = queryFields.stream().map(Object::toString).collect(Collectors.joining(","));
        DataSet dataSet = makeMain(selectFields, idList);

        for (Row row : dataSet) {
            Object keyId = row.get(prefixDtl + "id");
            JSONObject jsonObject = numberMapAll.get(keyId);
            // 按明细行关联不上时按协议单id关联（配比档）
            if (jsonObject == null) {
                jsonObject = numberMapAll.get(row.get("id"));
            }
            String billno = jsonObject.getString("billno");

            DynamicObject newConfigGoods = assembleGoods(row, billno);
            newConfigGoodsList.add(newConfigGoods);
            divideSave(newConfigGoodsList, 2000);
        }
        divideSave(newConfigGoodsList, 1);
    }


    /**
     * 构造影响力电子协议主表
     *
     * @param idList   协议配置单id集合
     * @param calcType 计算模式
     */
    private Map<Object, JSONObject> splitAgmBundleMain(Set<Object> idList, String calcType) {
        // 准备单号序列
        Map<Object, JSONObject> numberMap = new HashMap<>();
        List<DynamicObject> newConfigMainList = new ArrayList<>();
        // 准备协议变更汇总表
        List<DynamicObject> newPolicyRecordList = new ArrayList<>();

        // 准备数据
        HashSet<String> queryFields = new HashSet<>(rmRcConfigMainMapAgm.values());
        // Bundle main rows exclude gear-level fields and the line key, and add the material
        // dimension and agreement number. These are needed by assembleConfigMain and saveAgm.
        queryFields.removeIf(field -> field.contains("rm_rc_policy_dtl_dtl"));
        // Removing the line key and, below, the per-line columns lets distinct collapse an
        // agreement's lines into one row. This only works when the remaining detail-level values
        // agree across those lines.
        queryFields.remove(prefixDtl + "yrpg_entry_key");
        // These are selected explicitly because the goods map is not merged in here. makeMain
        // needs the material latitude, and assembleConfigMain and saveAgm need the agreement
        // number.
        queryFields.add("rm_material_latitude");
        queryFields.add("rm_agm_number");

        String selectFields = queryFields.stream().map(Object::toString).collect(Collectors.joining(","));
        DataSet dataSet = makeMain(selectFields, idList);

        // 去掉商品及明细行字段后去重，每张协议单只保留一行
        dataSet = dataSet.removeFields(new String[]{"rm_material_group", "trade_code", "rm_limit_value",
                "rm_ety_customer_type", "rm_limit_code", prefixDtl + "id", "rm_material"}).distinct();

        // 获取主表数据
        Map<String, String> mainFieldMap = new HashMap<>(rmRcConfigMainMapAgm);
        mainFieldMap.entrySet().removeIf(entry -> !queryFields.contains(entry.getValue()));
        // Its source, the detail-line id, was removed from the dataset above.
        mainFieldMap.remove("rm_rc_policyrecord_dtl");
        mainFieldMap.remove(prefixDtlDtl + "id");

        int sequence = 1;

        for (Row row : dataSet) {
            DynamicObject newConfigMain = assembleConfigMain(row, mainFieldMap, sequence, calcType);
            // 反填主表的单号 并放入主表表集合
            String billno = newConfigMain.getString("billno");
            // 建立对应关系
            JSONObject numberInfo = new JSONObject();
            numberInfo.put("billno", billno);
            numberInfo.put("sequence", 1);
            // Keyed by agreement id, which is what splitAgmBundleGear and the goods fallback look
            // up.
            numberMap.put(row.get("id"), numberInfo);
            newConfigMainList.add(newConfigMain);

            //构造协议变更
            DynamicObject newPolicyRecord = saveAgm(row, billno);
            newPolicyRecordList.add(newPolicyRecord);

            divideSave(newConfigMainList, 2000);
            divideSave(newPolicyRecordList, 2000);
            sequence += 1;
        }
        divideSave(newConfigMainList, 1);
        divideSave(newPolicyRecordList, 1);
        return numberMap;
    }


    /**
     * 构造影响力电子协议配置周期
     *
     * @param idList   协议配置单id集合
     * @param numberMap 单号对应关系
     */
    private void splitAgmBundleGear(Set<Object> idList, Map<Object, JSONObject> numberMap) {
        List<DynamicObject> newConfigGearList = new ArrayList<>();
        HashSet<String> queryFields = new HashSet<>(rmRcConfigMainMapAgm.values());
        queryFields.addAll(rmRcConfigGearMapAgm.values());
        queryFields.addAll(rmRcConfigGoodsMapAgm.values());

        // An alias column read by saveBundleCoefficient to zero a line's coefficient.
        queryFields.add("rm_rc_policyrecord_dtl.rm_quantity_no_rc as rm_quantity_no_rc");

        String selectFields = queryFields.stream().map(Object::toString).collect(Collectors.joining(","));
        DataSet dataSet = makeMain(selectFields, idList);
        // Splits the rows into one dataset per detail line. Gears are built only from the first
        // group's rows, while every group is passed on for coefficients. An empty dataset makes
        // index 0 throw.
        DataSet[] dataSets = dataSet.copy().splitByGroup(new String[]{prefixDtl + "id"});
        dataSet = dataSets[0].copy();
        JSONObject rowAppend = new JSONObject();
        List<Object> gearIds = new ArrayList<>();
        // Holds the bill of the last processed row. It is passed to saveBundleCoefficient, which
        // derives the bundle bill number from it.
        String billno = "";

        for (Row row : dataSet) {
            Object keyId = row.get("id");
            JSONObject jsonObject = numberMap.get(keyId);
            Integer sequence = jsonObject.getInteger("sequence");
            billno = jsonObject.getString("billno");

            // 第一档如果不是从0开始，则增加一档
            if (sequence == 1) {
                if (row.getBigDecimal(prefixDtlDtl + "rm_begin").compareTo(BigDecimal.ZERO) != 0) {
                    rmRcConfigGearMapAgm.forEach((key, value) -> rowAppend.put(value, row.get(value)));
                    rowAppend.put(prefixDtlDtl + "rm_end", rowAppend.get(prefixDtlDtl + "rm_begin"));
                    rowAppend.put(prefixDtlDtl + "rm_begin", BigDecimal.ZERO);
                    rowAppend.put(prefixDtlDtl + "rm_rc_coefficient", BigDecimal.ZERO);
                    rowAppend.put(prefixDtlDtl + "yrpg_special_price", BigDecimal.ZERO);
                    rowAppend.put(prefixDtlDtl + "yrpg_standard_price", BigDecimal.ZERO);
                    rowAppend.put(prefixDtlDtl + "yrpg_end_selling_price", BigDecimal.ZERO);
                    rowAppend.put("rm_ety_customer_type", row.get("rm_ety_customer_type"));
                    DynamicObject newConfigGear = assembleConfigGear(rowAppend, sequence, billno);
                    newConfigGearList.add(newConfigGear);
                    sequence = sequence + 1;
                }
            }

            DynamicObject newConfigGear = assembleConfigGear(row, sequence, billno);
            // The id is assigned before saving so coefficient rows can reference this gear. The
            // synthetic zero-start gear gets no id here and is not in gearIds, so gearIds[i] is
            // the i-th real gear row.
            Long configGearId = idGenerator.nextId();
            gearIds.add(configGearId);
            newConfigGear.set("id", configGearId);
            newConfigGearList.add(newConfigGear);
            divideSave(newConfigGearList, 2000);
            sequence += 1;
            jsonObject.put("sequence", sequence);
            numberMap.put(keyId, jsonObject);
        }
        // Runs before the final gear flush. Both are saved inside the same transaction.
        saveBundleCoefficient(dataSets, gearIds, billno);
        divideSave(newConfigGearList, 1);
    }


    /**
     * 增加配比档的金额比例
     *
     * @param dataSets 按明细行分组的数据
     * @param gearIds  梯度表id
     * @param billno   传入单号
     */
    private void saveBundleCoefficient(DataSet[] dataSets, List<Object> gearIds, String billno) {
        List<DynamicObject> newBundleCoefficientList = new ArrayList<>();
        // 构造配比档的billno
        int lastIndex = billno.lastIndexOf("_");
        String bundleBillNo = billno.substring(0, lastIndex);
        for (DataSet dataSet : dataSets) {
            // gearIndex restarts for each detail group, so row i of every group points at the same
            // gear id gearIds.get(i). A group longer than the id list would throw
            // IndexOutOfBoundsException.
            int gearIndex = 0;
            for (Row row : dataSet) {
                DynamicObject rmRcBundleCoefficient = BusinessDataServiceHelper.newDynamicObject("rm_rc_bundle_coefficient");

                rmRcBundleCoefficient.set("billno", bundleBillNo);
                rmRcBundleCoefficient.set("rm_billno", billno);

                rmRcBundleCoefficient.set("rm_source_bill_entity", gearIds.get(gearIndex));
                // Lines flagged rm_quantity_no_rc get a zero coefficient. Other lines take their
                // sub-entry's coefficient.
                if (row.getBoolean("rm_quantity_no_rc")) {
                    rmRcBundleCoefficient.set("rm_rc_coefficient", BigDecimal.ZERO);
                } else {
                    rmRcBundleCoefficient.set("rm_rc_coefficient", row.get(prefixDtlDtl + "rm_rc_coefficient"));
                }

                rmRcBundleCoefficient.set("billstatus", StatusEnum.C.getKey());
                // The material is the trade code, taken through makeMain's rm_limit_code alias.
                rmRcBundleCoefficient.set("rm_materiel", row.get("rm_limit_code"));
                newBundleCoefficientList.add(rmRcBundleCoefficient);
                divideSave(newBundleCoefficientList, 2000);
                gearIndex += 1;

            }
        }
        divideSave(newBundleCoefficientList, 1);
    }


    /**
     * 当数据行达到n行以后，执行数据插入操作；当参数n等于1时，此方法能够插入完全部数据
     *
     * @param objects 将要保存的动态对象集合
     * @param n         比较的参数
     */

    private void divideSave(List<DynamicObject> objects, int n) {
        // Called with 2000 after every add, so a batch is saved exactly when the list reaches
        // 2000. Clearing lets the caller keep filling the same list. Called with 1, it saves any
        // non-empty remainder.
        if (objects.size() >= n) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
            objects.clear();
        }
    }


    /**
     * 获取堆栈信息的方法
     */
    public static String getStackTraceAsString(Throwable throwable) {
        // Writes the full printed trace, including any cause chain, into a string.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

}
