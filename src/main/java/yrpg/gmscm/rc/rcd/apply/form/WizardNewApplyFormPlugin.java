/*
 * Turns the rows selected in the wizard grid into settlement request bills (rm_rcd_settle_ask) and
 * saves them, once the new_apply_rc operation succeeds. Selected rows are traced back to rebate
 * result entry rows, which are queried in chunks along with a signed total of rebate already
 * applied, then adjusted by the wizard's filter fields. The rows are grouped so that each bill
 * covers one combination of sale org, sales team, expense bearer, financial body and provincial
 * company. Two field maps drive both the query's column list and the copy into bill head and
 * entry. Only after every row is placed does each bill get its material and customer summary rows,
 * and then all bills are saved in one call.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;
import cn.romens.cloud.xdepot.entity.base.RMEntityHelper;
import cn.romens.cloud.xdepot.plugin.form.RMAbstractFormPlugin;

import com.alibaba.druid.util.StringUtils;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

public class WizardNewApplyFormPlugin extends RMAbstractFormPlugin {

    /**
     * Maps each settlement request head field to the result column it is copied from; the values
     * also decide which columns getDataSet queries, and the yrpg_financial_period entry is filled
     * from the current period in createBillData instead.
     */
    private final Map<String, String> SETTLE_ASK_HEAD;
    /**
     * Maps each settlement request entry field to its result column; rm_the_apply_rc and
     * yrpg_old_apply_rc are filled specially in addEntry, and the value "entity" is the alias
     * getQueryFields gives the entry row id.
     */
    private final Map<String, String> SETTLE_ASK_ENTRY;

    {
        SETTLE_ASK_HEAD = new HashMap<>();
        SETTLE_ASK_HEAD.put("rm_sale_org", "yrpg_rm_offer");
        SETTLE_ASK_HEAD.put("rm_account_org", "org");
        SETTLE_ASK_HEAD.put("rm_rc_type", "rm_rc_type");
        SETTLE_ASK_HEAD.put("rm_province_area", "rm_province_area"); //省区
        SETTLE_ASK_HEAD.put("yrpg_main_body", "yrpg_main_body");
        // Both head fields read the same column, so the yrpg_main_body override applied in modify
        // changes both of them.
        SETTLE_ASK_HEAD.put("rm_ticket_business", "yrpg_main_body");
        SETTLE_ASK_HEAD.put("yrpg_sales_team", "yrpg_sales_team");
        SETTLE_ASK_HEAD.put("yrpg_rebate_expense", "rm_rebate_expense");
        SETTLE_ASK_HEAD.put("yrpg_financial_period", "");
        SETTLE_ASK_HEAD.put("rm_provincial_company", "rm_provincial_company");

        SETTLE_ASK_ENTRY = new HashMap<>();
        //应申请返利
        SETTLE_ASK_ENTRY.put("rm_the_apply_rc", "");
        //付款单位
        SETTLE_ASK_ENTRY.put("rm_customerid", "rm_customer");
        //本届承担客户
        SETTLE_ASK_ENTRY.put("rm_dealer", "rm_dealer");
        SETTLE_ASK_ENTRY.put("rm_materialid", "rm_material");
        SETTLE_ASK_ENTRY.put("rm_qty", "rm_qty");
        SETTLE_ASK_ENTRY.put("rm_unit_price", "rm_unit_price");
        SETTLE_ASK_ENTRY.put("rm_comment", "rm_comment");
        SETTLE_ASK_ENTRY.put("rm_biz_date", "rm_biz_date");
        SETTLE_ASK_ENTRY.put("rm_rebate_expense", "rm_rebate_expense");
        SETTLE_ASK_ENTRY.put("yrpg_period", "yrpg_period");
        //本期应兑付返利
        SETTLE_ASK_ENTRY.put("yrpg_cope_rc", "rm_cope_rc");
        //上期剩余返利
        SETTLE_ASK_ENTRY.put("yrpg_old_apply_rc", "rm_cope_rc");

        // billno and id come from the result header, while entity is the aliased id of the
        // rm_rcd_rc_result_biz entry row, so each bill entry points back to its exact source row.
        SETTLE_ASK_ENTRY.put("rm_src_bill_no", "billno");
        SETTLE_ASK_ENTRY.put("rm_src_billid", "id");
        SETTLE_ASK_ENTRY.put("rm_src_bill_rowid", "entity");
        SETTLE_ASK_ENTRY.put("rm_core_bill_no", "rm_bus_core_bill_no");
        SETTLE_ASK_ENTRY.put("rm_core_billid", "rm_bus_core_billid");
        SETTLE_ASK_ENTRY.put("rm_core_bill_rowid", "rm_bus_core_bill_rowid");

    }


    /**
     * Only a successful new_apply_rc operation is handled; the parent is told "success" only after
     * createBillData has returned, so an exception there leaves the view open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("new_apply_rc", formOperate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // 表体grid信息
            EntryGrid entryGrid = this.getControl("rm_rcd_wizard_entry");
            // These are row indexes into the grid, which getFilter and getApplyRc later use to
            // read the grid's own values.
            int[] selectRows = entryGrid.getSelectRows();

            if (selectRows.length == 0) {
                this.getView().showTipNotification("未选中分录！");
            } else {
                this.createBillData(selectRows);
                this.getView().returnDataToParent("success");
                this.getView().close();
            }
        }
    }

    /**
     * Builds the filter "id = 0 OR rm_rcd_rc_result_biz.id in (grid row ids)", so it matches
     * result bills through their entry rows; the base condition keeps the filter valid even when
     * no row ids are added.
     */
    private QFilter getFilter(int[] totalRows) {
        QFilter qFilter = new QFilter("id", "=", 0);
        List<Object> list = new ArrayList<>();
        for (int totalRow : totalRows) {
            Object billRowId = this.getModel().getValue("rm_src_bill_rowid", totalRow);
            list.add(billRowId);
        }
        if (list.size() > 0) {
            qFilter = qFilter.or("rm_rcd_rc_result_biz.id", "in", list);
        }
        return qFilter;
    }

    /**
     * Turns requested column names into a select list for rm_rcd_rc_result. Header fields are used
     * by plain name, entry fields only when their entry is in excludeFields, and names that are
     * not fields of the type are dropped.
     */
    private String getQueryFields(Set<String> fields, List<String> excludeFields) {
        MainEntityType billType = RMEntityHelper.getEntityType("rm_rcd_rc_result");
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        Set<String> resultSet = new HashSet<>();
        for (String field : allFields.keySet()) {
            if (fields.contains(field) && null != allFields.get(field).getParent()) {
                String entity = allFields.get(field).getParent().getName();
                //过滤body
                if (!"rm_rcd_rc_result".equals(entity)) {
                    // Despite its name, excludeFields holds the entries that are kept; fields of
                    // any other entry are skipped.
                    if (!excludeFields.contains(entity)) {
                        continue;
                    }
                    resultSet.add(entity + "." + field + " as " + field);
                    // Every kept entry field also adds the entry id aliased as entity, and the set
                    // keeps only one copy of it; this alias is the join key and the key into the
                    // applied-rebate map.
                    resultSet.add(entity + ".id as entity");
                } else {
                    resultSet.add(field);
                }
            }
        }
        // The header id is always selected, even when no requested field matched.
        resultSet.add("id");
        return String.join(",", resultSet);
    }

    /**
     * Queries one chunk of rows and attaches the net rebate already applied per entry row as
     * rm_the_apply_rc, with a copy of it in yrpg_old_apply_rc.
     */
    private DataSet getDataSet(int[] totalRows) {

        // The set merges the values of both maps and removes duplicates such as rm_cope_rc.
        Set<String> list = new HashSet<>(SETTLE_ASK_HEAD.values());
        list.addAll(SETTLE_ASK_ENTRY.values());
        String queryFields = getQueryFields(list, Lists.newArrayList("rm_rcd_rc_result_biz"));

        QFilter qFilter = getFilter(totalRows);
        DataSet dataSet = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", queryFields, qFilter.toArray(), null);

//        获取应申请返利
        DataSet dataSetApplyLog = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", "rm_rcd_rc_result_record.rm_business_list as rm_business_list ,rm_rcd_rc_result_record.rm_type as rm_type,rm_rcd_rc_result_record.rm_the_apply_rc as rm_the_apply_rc", qFilter.toArray(), null).distinct().
                updateField("rm_the_apply_rc", "case when rm_type = 'B' then  rm_the_apply_rc * -1 else rm_the_apply_rc end");
        // Record rows are made distinct first, then type B amounts are negated and summed per
        // business list; for example, records of A 100 and B 30 give 70.
        dataSetApplyLog = dataSetApplyLog.groupBy(new String[]{"rm_business_list"}).sum("rm_the_apply_rc").finish();
        //        左连接
        RowMeta rowMeta = dataSet.getRowMeta();
        // A left join keeps every result row, including those with no record rows, matching the
        // entity alias to rm_business_list.
        dataSet = dataSet.leftJoin(dataSetApplyLog).on("entity", "rm_business_list")
                .select(rowMeta.getFieldNames(), new String[]{"rm_business_list", "rm_the_apply_rc"}).finish();
//        上期剩余返利取应申请返利汇总值，应申请返利为空时置0
        dataSet = dataSet.updateField("rm_the_apply_rc", "case when rm_the_apply_rc = null then 0 else rm_the_apply_rc end  as rm_the_apply_rc");
        // yrpg_old_apply_rc is a copy of the summed value, taken after the null replacement above.
        dataSet = dataSet.addField("rm_the_apply_rc", "yrpg_old_apply_rc");
        return dataSet;
    }


    /**
     * Grouping key for bills: rows whose five values have the same string forms go into one bill,
     * for example 101, 5, 2, 9 and 3 give "101529 3" without the space, that is "1015293". Each of
     * the five columns must hold a value, since each is converted with toString.
     */
    private Object getKey(Row row) {
        Object rmSaleOrg = row.get("yrpg_rm_offer"); //销售组织
        Object salesTeam = row.get("yrpg_sales_team"); //营销模式（销售组）
        Object rebateExpense = row.get("rm_rebate_expense"); //费用承担（承担方）
        Object mainBody = row.get("yrpg_main_body"); //财务主体
        Object rmProvincialCompany = row.get("rm_provincial_company"); //省公司
        Object key = rmSaleOrg.toString() + salesTeam.toString() + rebateExpense.toString() + mainBody.toString() + rmProvincialCompany.toString();
        return key;
    }

    /**
     * 根据筛选条件修改
     */
    private DataSet modify(DataSet dataSet){
        // Applies wizard filter choices to every row before grouping, so the overridden sale org
        // and financial body also decide which rows share a bill.
        DynamicObject provincialCompany = (DynamicObject) getModel().getValue("rm_f_provincial_company");
        DynamicObject yrpgSalesTeam = (DynamicObject) getModel().getValue("yrpg_sales_team");
        DynamicObject saleSection = (DynamicObject) getModel().getValue("rm_filter_sale_org");
        DynamicObject yrpgCashModify = (DynamicObject) getModel().getValue("yrpg_cash_modify");

        Object salesTeam = null;
        Object company = null;
        Object office = null;
        if (provincialCompany != null){
            company = provincialCompany.getPkValue();
        }
        if (yrpgSalesTeam != null){
            salesTeam = yrpgSalesTeam.getPkValue();
        }
        if (saleSection != null){
            office = saleSection.getPkValue();
        }
        // The sale org is looked up only when a provincial company and a sales team are chosen and
        // no sale org filter is set.
        if (company != null && salesTeam != null){
            if (office == null){
                QFilter filter = new QFilter("yrpg_sales_team","=",salesTeam);
                filter.and("yrpg_if_defined","=",true);
                filter.and("yrpg_company_office.yrpg_company","=",company);
                DataSet yrpgCompanyOffice = RMAlgoQuery.queryDataSet("rm_rcd_config", "yrpg_company_office.yrpg_office as yrpg_office", filter.toArray(),null);
                if (!yrpgCompanyOffice.isEmpty()){
                    // Only the first matching config row is used, and it overwrites yrpg_rm_offer
                    // on every row of the data set.
                    office = yrpgCompanyOffice.next().getLong("yrpg_office");
                    if (dataSet != null) {
                        dataSet = dataSet.updateField("yrpg_rm_offer", "Long(" + office.toString() + ")");
                    }
                }
            }
        }
        // yrpg_cash_modify is filled by WizardOpenModifyFormPlugin's popup; when it is set, its id
        // replaces yrpg_main_body on every row.
        if (yrpgCashModify != null){
             Object modifyPkValue = yrpgCashModify.getPkValue();
            if (dataSet != null) {
                dataSet = dataSet.updateField("yrpg_main_body", "Long(" + modifyPkValue + ")");
            }
        }

        return dataSet;

    }


    /**
     * 生成结算申请
     */
    private void createBillData(int[] totalRows) {
        //优化：拆表取
        List<int[]> totalRowsList = new ArrayList<>();
        // Splits the selected rows into chunks of at most 500, so each query's in list stays
        // bounded; for example 1203 rows give chunks of 500, 500 and 203.
        for (int i = 0; i < totalRows.length; i += 500) {
            int[] subArray = Arrays.stream(totalRows, i, Math.min(i + 500, totalRows.length)).toArray();
            totalRowsList.add(subArray);
        }
        DataSet dataResults = null;
        for (int[] total : totalRowsList) {
            // The chunk results are unioned into one data set, which is only read once all chunks
            // are added.
            if (dataResults == null)
                dataResults = getDataSet(total);
            else
                dataResults = dataResults.union(getDataSet(total));
        }

        //根据筛选条件进行数据的修改
        dataResults = modify(dataResults);

        // Looks up the request bill type numbered 0801 and adds its id to every row as a constant
        // column.
        QFilter billTypeFilter = new QFilter("number", "=", "0801");
        DataSet rmRcRequestBillType = RMAlgoQuery.queryDataSet("rm_rc_requestbill_type", "id", new QFilter[]{billTypeFilter}, null);
        if (!rmRcRequestBillType.isEmpty()) {
            dataResults = dataResults.addField("Long(" + rmRcRequestBillType.next().getString("id") + ")", "rm_rc_requestbill_type");
        } else {
            // If no such bill type exists, the column is still added, with 0, so the head copy
            // below always finds it.
            dataResults = dataResults.addField("Long(0)", "rm_rc_requestbill_type");
        }


        Map<Object, DynamicObject> srcMap = new HashMap<>();
        // Applied amounts are taken from the grid, keyed by source entry row id, not from the
        // query.
        Map<Object, BigDecimal> applyRc = getApplyRc(totalRows);

        Date nowDate = new Date();
        //当前日期所在期间
        QFilter qFilter = new QFilter("begindate", "<=", nowDate).and("enddate", ">=", nowDate).and("periodtype.number", "=", "YXQJ");
        // The current period is the YXQJ period whose date range contains today; periodId stays
        // null when none matches, and the head field is then set to null.
        DataSet bdPeriod = RMAlgoQuery.queryDataSet("bd_period", "id", qFilter.toArray(), null);
        Object periodId = null;
        if (bdPeriod.isEmpty() == false)
            periodId = bdPeriod.next().get("id");

        // Each result row becomes one entry row; the first row seen for a key also creates the
        // bill and fills its head from that row.
        for (Row row : dataResults) {
            Object key = getKey(row);
            DynamicObject dynamicObject;
            //当前行的汇总行存在
            if (srcMap.containsKey(key)) {
                dynamicObject = srcMap.get(key);
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                DynamicObject newEntry = entryEntity.addNew();
                addEntry(newEntry, row, applyRc);
            }
            //当前行的汇总行不存在
            else {
                //生成结算申请
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("rm_rcd_settle_ask");
                // The head is filled from the first row of its group only, and later rows of the
                // group do not change it.
                for (String field : SETTLE_ASK_HEAD.keySet()) {
                    if ("yrpg_financial_period".equals(field)) {
                        dynamicObject.set("yrpg_financial_period", periodId);
                    } else {
                        dynamicObject.set(field, row.get(SETTLE_ASK_HEAD.get(field)));
                    }
                }
                //组织,单据状态,单据类型
                Long orgId = RequestContext.get().getOrgId();
                dynamicObject.set("org", orgId);
                dynamicObject.set("billstatus", StatusEnum.A.getKey());
                dynamicObject.set("rm_bill_type", row.get("rm_rc_requestbill_type"));
                // 单据编号
                String billNo = GetFieldsHelper.getBillNo(dynamicObject);
                // The bill number is requested after the head fields, org and bill type are set on
                // the new object.
                dynamicObject.set("billno", billNo);
                dynamicObject.set("rm_if_artificial", false);
                // 修改创建人为当前使用者
                dynamicObject.set("creator", RequestContext.get().getCurrUserId());

                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                DynamicObject newEntry = entryEntity.addNew();
                addEntry(newEntry, row, applyRc);
            }
            //将明细行汇总值
            srcMap.put(key, dynamicObject);
        }
        //合并相同行
        for (Object key : srcMap.keySet()) {
            // Summaries are built only after every entry row is in place, since each merge reads
            // the entry collection once and appends new summary rows.
            DynamicObject dynamicObject = srcMap.get(key);
            mergeMaterial(srcMap.get(key));
            mergeCustomer(srcMap.get(key));
            srcMap.replace(key, dynamicObject);
        }

        Collection<DynamicObject> values = srcMap.values();

        // All bills are saved in a single call.
        SaveServiceHelper.save(values.toArray(new DynamicObject[0]), OperateOption.create());

    }

    /**
     * Maps each selected row's source entry id to the applied amount shown in the grid; if an id
     * appears twice, the later row wins.
     */
    private Map<Object, BigDecimal> getApplyRc(int[] totalRows) {
        Map<Object, BigDecimal> applyRc = new HashMap<>();
        for (int totalRow : totalRows) {
            Object billRowId = this.getModel().getValue("rm_src_bill_rowid", totalRow);
            BigDecimal rmTheApplyRc = (BigDecimal) this.getModel().getValue("rm_the_apply_rc", totalRow);
            applyRc.put(billRowId, rmTheApplyRc);
        }
        return applyRc;
    }

    /**
     * Copies one result row into a new bill entry row, following SETTLE_ASK_ENTRY.
     */
    private void addEntry(DynamicObject newEntry, Row row, Map<Object, BigDecimal> applyRcMap) {
        for (String field : SETTLE_ASK_ENTRY.keySet()) {
            if ("rm_the_apply_rc".equals(field)) {
                // The lookup key is the entity alias, which holds the same id as the grid's
                // rm_src_bill_rowid; a row with no entry in the map gets null.
                BigDecimal theApplyRc = applyRcMap.get(row.get("entity"));
                newEntry.set(field, theApplyRc);
            } else if ("rm_unaftapplyrc".equals(field)) {
                BigDecimal rmCopeRc = row.getBigDecimal("rm_cope_rc");
                BigDecimal afterApplyRc = row.getBigDecimal("rm_the_apply_rc");
                newEntry.set(field, rmCopeRc.subtract(afterApplyRc));
            } else if ("rm_no_tax".equals(field) || "rm_cope_rc".equals(field)) {
                continue;
            } else if ("yrpg_old_apply_rc".equals(field)) {
                // This reads the summed-and-copied column from getDataSet instead of the
                // rm_cope_rc column named in the map.
                newEntry.set(field, row.getBigDecimal("yrpg_old_apply_rc"));
            } else {
                // All other fields copy their mapped column, so yrpg_cope_rc gets rm_cope_rc and
                // rm_src_bill_rowid gets the entity alias.
                newEntry.set(field, row.get(SETTLE_ASK_ENTRY.get(field)));
            }
        }
    }

    /**
     * 合并单据中相同物料
     */
    public void mergeMaterial(DynamicObject bill) {
        // Adds one goods row per distinct material, holding the summed applied rebate, rm_cite_rc,
        // rm_after_pay_rc and quantity of the entry rows for that material.
        DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
        Map<String, Map<String, Object>> map = new HashMap<>(); //物料id
        //读取表体物料相同行中的数据，按物料存储
        for (DynamicObject row : entity) {
            Map<String, Object> rowMap = new HashMap<>();
            long rmMaterial = row.getLong("rm_materialid"); //物料
            String mapKey = String.valueOf(rmMaterial);
            BigDecimal rmTheApplyRc = row.getBigDecimal("rm_the_apply_rc");
            BigDecimal rmCiteRc = row.getBigDecimal("rm_cite_rc");
            BigDecimal rmAfterPayRc = row.getBigDecimal("rm_after_pay_rc");
            BigDecimal rmQty = row.getBigDecimal("rm_qty");

            // A repeated material adds its amounts to the stored totals; for example, quantities 3
            // and 4 for material 7 give 7.
            if (map.containsKey(mapKey)) {
                Map<String, Object> mergedRow = map.get(mapKey);
                mergedRow.replace("rm_the_apply_rc_a", rmTheApplyRc.add((BigDecimal) mergedRow.get("rm_the_apply_rc_a")));
                mergedRow.replace("rm_cite_rc_a", rmCiteRc.add((BigDecimal) mergedRow.get("rm_cite_rc_a")));
                mergedRow.replace("rm_after_pay_rc_a", rmAfterPayRc.add((BigDecimal) mergedRow.get("rm_after_pay_rc_a")));
                mergedRow.replace("rm_qty_a", rmQty.add((BigDecimal) mergedRow.get("rm_qty_a")));
                map.replace(mapKey, mergedRow);
            } else {
                rowMap.put("rm_materialid_a", rmMaterial);
                rowMap.put("rm_the_apply_rc_a", rmTheApplyRc);
                rowMap.put("rm_cite_rc_a", rmCiteRc);
                rowMap.put("rm_after_pay_rc_a", rmAfterPayRc);
                rowMap.put("rm_qty_a", rmQty);
                //将明细行汇总值
                map.put(mapKey, rowMap);
            }

        }
        //更新物料汇总信息
        DynamicObjectCollection settleAskGoods = bill.getDynamicObjectCollection("rm_rcd_settle_ask_goods");
        // Goods rows follow HashMap iteration order, not entry order; their field names are the
        // map keys ending in _a.
        for (String key : map.keySet()) {
            DynamicObject entryDynamicObject = settleAskGoods.addNew();
            for (String field : map.get(key).keySet()) {
                entryDynamicObject.set(field, map.get(key).get(field));
            }
        }
    }

    /**
     * 合并单据中相同客户
     */
    public void mergeCustomer(DynamicObject bill) {
        // Adds one customer summary row per customer and dealer pair, summing applied rebate,
        // rm_cite_rc and rm_after_pay_rc; quantity is not summed here.
        DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
        Map<String, Map<String, Object>> map = new HashMap<>(); //返利单位 + 本届承担客户

        //读取表体客户相同行中的数据，按客户存储
        for (DynamicObject row : entity) {
            Map<String, Object> rowMap = new HashMap<>();
            long rmCustomerId = row.getLong("rm_customerid"); //返利单位
            long rmDealer = row.getLong("rm_dealer");//本届承担客户
            // The two ids are joined with no separator, so customer 12 with dealer 3 gives the key
            // "123".
            String mapKey = String.valueOf(rmCustomerId) + rmDealer;
            BigDecimal rmTheApplyRc = row.getBigDecimal("rm_the_apply_rc");
            BigDecimal rmCiteRc = row.getBigDecimal("rm_cite_rc");
            BigDecimal rmAfterPayRc = row.getBigDecimal("rm_after_pay_rc");

            if (map.containsKey(mapKey)) {
                Map<String, Object> mergedRow = map.get(mapKey);
                mergedRow.replace("yrpg_apply_mer", rmTheApplyRc.add((BigDecimal) mergedRow.get("yrpg_apply_mer")));
                mergedRow.replace("yrpg_result", rmCiteRc.add((BigDecimal) mergedRow.get("yrpg_result")));
                mergedRow.replace("yrpg_pay_merge", rmAfterPayRc.add((BigDecimal) mergedRow.get("yrpg_pay_merge")));
                map.replace(mapKey, mergedRow);
            } else {
                rowMap.put("yrpg_result_base", rmCustomerId);
                rowMap.put("yrpg_dealer_base", rmDealer);
                rowMap.put("yrpg_apply_mer", rmTheApplyRc);
                rowMap.put("yrpg_result", rmCiteRc);
                rowMap.put("yrpg_pay_merge", rmAfterPayRc);

                //将明细行汇总值
                map.put(mapKey, rowMap);
            }

        }
        //更新客户汇总信息
        DynamicObjectCollection settleAskCus = bill.getDynamicObjectCollection("yrpg_rm_cust_merge_co");
        // One summary row is added per key, with fields named after the map keys, in HashMap
        // iteration order.
        for (String key : map.keySet()) {
            DynamicObject entryDynamicObject = settleAskCus.addNew();
            for (String field : map.get(key).keySet()) {
                entryDynamicObject.set(field, map.get(key).get(field));
            }
        }
    }
}
