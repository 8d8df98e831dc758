/*
 * Builds a report of rebate calculation results in two row sets, expense-list rows and
 * invoice-account rows, each joined to its own summed sales amount, then unions them and adds
 * pending and paid rebate columns and a rebate-to-sales ratio. query turns the filter panel into
 * three parallel QFilter lists, one per source, and passes them to getResultDataSet. It then
 * narrows the finished DataSet with any column header filters. getResultDataSet relies on getRows
 * to add the paid/unpaid flag and collapse calculation rows before joining. The header step reads
 * the inherited headFilterMap, which initHeadFilterMap must fill first.
 */
package yrpg.gmscm.rc.rcd.formview;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

import rm.fsdk.biz.report.RMAbstractReportQueryPlugin;

import yrpg.gmscm.rc.rcd.enumerate.RcTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.RebateExpenseEnum;

public class ClientProtocolInListDataPlugin extends RMAbstractReportQueryPlugin {
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        FilterInfo filter = this.getQueryParam().getFilter();
        initHeadFilterMap(filter);
        Map<String, List<QFilter>> filters = getVerifyResultFilters(filter);
        // The lists are read back by the keys "result", "lx" and "fp" that getVerifyResultFilters
        // puts in its map, so those keys must stay in step.
        DataSet resultDataSet = getResultDataSet(filters.get("result"), filters.get("lx"), filters.get("fp"));

        List<String> columnsCollection = columnsCollection();
        for (String key : columnsCollection) {
            // Only the renamed output columns from columnsCollection are checked, so a header
            // filter on any other column is not applied here.
            if (headFilterMap.containsKey(key)) {
                QFilter qFilter = headFilterMap.get(key);
                String value = qFilter.getValue().toString();
                //尝试将字符串转换为BigDecimal类型
                if (canConvertToBigDecimal(value)) qFilter.__setValue(new BigDecimal(value));
                String headFilter = qFilter.toString();
                //针对含有null=''这种情况做处理 为null的时候 取不到值
                headFilter = headFilter.replace("null ''", "null");
                // Each matching header filter narrows the previous result, so several header
                // filters combine as AND.
                resultDataSet = resultDataSet.filter(headFilter);
            }
        }
        return resultDataSet;
    }

    //尝试将字符串转换为BigDecimal类型
    public static boolean canConvertToBigDecimal(String str) {
        try {
            new BigDecimal(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 获取查询过滤器
     *
     * @param filter 查询过滤器
     */
    private Map<String, List<QFilter>> getVerifyResultFilters(FilterInfo filter) {
        // Each list holds the same panel conditions under its own source's field names. An empty
        // panel field adds no condition and does not narrow the report.
        List<QFilter> resultFilterList = new ArrayList<>();
        List<QFilter> lxFilterList = new ArrayList<>();
        List<QFilter> fpFilterList = new ArrayList<>();
        List<Long> fPeriodList = new ArrayList<>();
        DynamicObjectCollection fPeriod = filter.getDynamicObjectCollection("yrpg_f_period");
        if (fPeriod != null) {
            // Only the ids are kept, so the "in" filters below compare primary keys.
            fPeriod.forEach(row -> fPeriodList.add(row.getLong("id")));
        }
        DynamicObject fProvincialCompany = filter.getDynamicObject("yrpg_f_provincial_company");
        List<Long> saleTeamList = new ArrayList<>();
        DynamicObjectCollection saleTeamCollection = filter.getDynamicObjectCollection("yrpg_sale_team");
        if (saleTeamCollection != null) {
            saleTeamCollection.forEach(row -> saleTeamList.add(row.getLong("id")));
        }
        List<Long> fCustomList = new ArrayList<>();
        DynamicObjectCollection fCustom = filter.getDynamicObjectCollection("yrpg_f_custom");
        if (fCustom != null) {
            fCustom.forEach(row -> fCustomList.add(row.getLong("id")));
        }

        if (!fPeriodList.isEmpty()) {
            resultFilterList.add(new QFilter("rm_rcd_calc_result_biz.rm_period", "in", fPeriodList));
            lxFilterList.add(new QFilter("yrpg_period", "in", fPeriodList));
            fpFilterList.add(new QFilter("yrpg_invoice_period", "in", fPeriodList));
        }
        if (fProvincialCompany != null) {
            resultFilterList.add(new QFilter("rm_rcd_calc_result_biz.rm_provincial_company", "=", fProvincialCompany.getPkValue()));
            lxFilterList.add(new QFilter("yrpg_provincial_company", "=", fProvincialCompany.getPkValue()));
            fpFilterList.add(new QFilter("yrpg_org", "=", fProvincialCompany.getPkValue()));
        }
        if (!saleTeamList.isEmpty()) {
            resultFilterList.add(new QFilter("yrpg_sales_team", "in", saleTeamList));
            lxFilterList.add(new QFilter("yrpg_sales_team", "in", saleTeamList));
            fpFilterList.add(new QFilter("yrpg_sales_team", "in", saleTeamList));
        }
        if (!fCustomList.isEmpty()) {
            resultFilterList.add(new QFilter("rm_rcd_calc_result_biz.yrpg_main_body", "in", fCustomList));
            lxFilterList.add(new QFilter("yrpg_ds_cust_name", "in", fCustomList));
            fpFilterList.add(new QFilter("yrpg_cus", "in", fCustomList));
        }
        // 发票台账过滤掉订单类型为CV的记录
        fpFilterList.add(new QFilter("yrpg_ordertype", "!=", "CV"));
        Map<String, List<QFilter>> map = new HashMap<>();
        map.put("result", resultFilterList);
        map.put("lx", lxFilterList);
        map.put("fp", fpFilterList);
        return map;
    }

    /**
     * filters narrow the two calculation result queries, while lxFilter and fpFilter narrow the
     * expense list and invoice account sums.
     */
    private DataSet getResultDataSet(List<QFilter> filters, List<QFilter> lxFilter, List<QFilter> fpFilter) {
        List<QFilter> lxFilters = new ArrayList<>();
        // fpFilters keeps the filters as given, so the 0102 query filters by yrpg_main_body.
        List<QFilter> fpFilters = new ArrayList<>(filters);
        for (QFilter filter : filters) {
            if ("rm_rcd_calc_result_biz.yrpg_main_body".equals(filter.getProperty())) {
                // Rows of type 0101 are matched on rm_customer instead of the main body, through a
                // new QFilter, so the one the 0102 query shares stays unchanged.
                filter = new QFilter("rm_rcd_calc_result_biz.rm_customer", "in", filter.getValue());
            }
            lxFilters.add(filter);
        }
        // This type condition splits the one calculation result entity into the two row sets that
        // are unioned at the end.
        lxFilters.add(new QFilter("rm_rc_type.number", "=", RcTypeEnum.EXP_BUSINESSLIST.getKey()));
        fpFilters.add(new QFilter("rm_rc_type.number", "=", RcTypeEnum.INVOICE_ACCOUNT.getKey()));

        // Both queries must select the same columns in the same order, so that after getRows and
        // the joins both sets have matching fields for the union.
        DataSet lxResultDataSet = RMAlgoQuery.queryDataSet("rm_rcd_calc_result", "rm_rcd_calc_result_biz.rm_period as yrpg_period, " +
                        "rm_rcd_calc_result_biz.rm_period.name as yrpg_period_name, rm_rcd_calc_result_biz.rm_provincial_company as yrpg_company, " +
                        "rm_rcd_calc_result_biz.rm_provincial_company.name as yrpg_company_name, yrpg_sales_team, " +
                        "yrpg_sales_team.name as yrpg_sales_team_name, billstatus, rm_rc_type.name as rm_rc_type, rm_rcd_calc_result_biz.yrpg_main_body as yrpg_custom, " +
                        "rm_rcd_calc_result_biz.yrpg_main_body.name as yrpg_custom_name, rm_rcd_calc_result_biz.rm_customer as rm_customer, rm_rcd_calc_result_biz.rm_rebate_expense.number as rm_rebate_expense, " +
                        "rm_rcd_calc_result_biz.rm_cope_rc as rm_cope_rc"
                , lxFilters.toArray(new QFilter[0]), null);
        DataSet fpResultDataSet = RMAlgoQuery.queryDataSet("rm_rcd_calc_result", "rm_rcd_calc_result_biz.rm_period as yrpg_period, " +
                        "rm_rcd_calc_result_biz.rm_period.name as yrpg_period_name, rm_rcd_calc_result_biz.rm_provincial_company as yrpg_company, " +
                        "rm_rcd_calc_result_biz.rm_provincial_company.name as yrpg_company_name, yrpg_sales_team, " +
                        "yrpg_sales_team.name as yrpg_sales_team_name, billstatus, rm_rc_type.name as rm_rc_type, rm_rcd_calc_result_biz.yrpg_main_body as yrpg_custom, " +
                        "rm_rcd_calc_result_biz.yrpg_main_body.name as yrpg_custom_name, rm_rcd_calc_result_biz.rm_customer as rm_customer, rm_rcd_calc_result_biz.rm_rebate_expense.number as rm_rebate_expense, " +
                        "rm_rcd_calc_result_biz.rm_cope_rc as rm_cope_rc"
                , fpFilters.toArray(new QFilter[0]), null);

        // Afterwards each set has one row per period, company, team, main body, customer, type,
        // status and rebate expense, with rm_cope_rc summed.
        lxResultDataSet = getRows(lxResultDataSet);
        fpResultDataSet = getRows(fpResultDataSet);

        // Summing per join key gives at most one amount per key, so the left join below cannot
        // duplicate calculation rows.
        DataSet lxDataSet = RMAlgoQuery.queryDataSet("yrpg_exp_businesslist", "yrpg_amount,"
                        + "yrpg_period,"
                        + "yrpg_provincial_company,"
                        + "yrpg_sales_team,"
                        + "yrpg_ds_cust_name"
                , lxFilter.toArray(new QFilter[0]), null).groupBy(new String[]{"yrpg_period",
                        "yrpg_provincial_company",
                        "yrpg_sales_team",
                        "yrpg_ds_cust_name"})
                .sum("yrpg_amount").finish();
        DataSet fpDataSet = RMAlgoQuery.queryDataSet("yrpg_invoice_account", "yrpg_invoice_period,"
                        + "yrpg_org,"
                        + "yrpg_sales_team,"
                        + "yrpg_cus,"
                        + "yrpg_jdered_amount"
                , fpFilter.toArray(new QFilter[0]), null).groupBy(new String[]{"yrpg_invoice_period",
                        "yrpg_org",
                        "yrpg_sales_team",
                        "yrpg_cus"})
                .sum("yrpg_jdered_amount")
                .finish();

        // Expense amounts match on rm_customer, while invoice amounts below match on the main body
        // yrpg_custom. Rows without a match keep a null yrpg_sales_amount.
        lxResultDataSet = lxResultDataSet.leftJoin(lxDataSet).on("yrpg_period", "yrpg_period")
                .on("yrpg_company", "yrpg_provincial_company")
                .on("yrpg_sales_team", "yrpg_sales_team")
                .on("rm_customer", "yrpg_ds_cust_name")
                .select(lxResultDataSet.getRowMeta().getFieldNames(), new String[]{"yrpg_amount as yrpg_sales_amount"}).finish();
        fpResultDataSet = fpResultDataSet.leftJoin(fpDataSet).on("yrpg_period", "yrpg_invoice_period")
                .on("yrpg_company", "yrpg_org")
                .on("yrpg_sales_team", "yrpg_sales_team")
                .on("yrpg_custom", "yrpg_cus")
                .select(fpResultDataSet.getRowMeta().getFieldNames(), new String[]{"yrpg_jdered_amount as yrpg_sales_amount"}).finish();

        DataSet resultDataSet = lxResultDataSet.union(fpResultDataSet);
        //添加将要返利字段
        resultDataSet = resultDataSet.addField("case when status = 0 and rm_rebate_expense = '" + RebateExpenseEnum.down.getKey() + "' then rm_cope_rc else 0 end", "yrpg_un_down_delivery");
        resultDataSet = resultDataSet.addField("case when status = 0 and rm_rebate_expense = '" + RebateExpenseEnum.business.getKey() + "' then rm_cope_rc else 0 end", "yrpg_un_business_delivery");
        resultDataSet = resultDataSet.addField("case when status = 0 and rm_rebate_expense = '" + RebateExpenseEnum.end.getKey() + "' then rm_cope_rc else 0 end", "yrpg_un_end_delivery");
        //已返利字段
        resultDataSet = resultDataSet.addField("case when status = 1 and rm_rebate_expense = '" + RebateExpenseEnum.down.getKey() + "' then rm_cope_rc else 0 end", "yrpg_down_delivery");
        resultDataSet = resultDataSet.addField("case when status = 1 and rm_rebate_expense = '" + RebateExpenseEnum.business.getKey() + "' then rm_cope_rc else 0 end", "yrpg_business_deliver");
        resultDataSet = resultDataSet.addField("case when status = 1 and rm_rebate_expense = '" + RebateExpenseEnum.end.getKey() + "' then rm_cope_rc else 0 end", "yrpg_end_delivery");
        //将指定字段删除
        resultDataSet = resultDataSet.removeFields("yrpg_period", "yrpg_company", "yrpg_sales_team", "yrpg_custom");
        //加个后缀
        String[] fieldNames = resultDataSet.getRowMeta().getFieldNames();
        String selectField = String.join(",", fieldNames);
        // These renames give the _n names that columnsCollection and the header filters use. A
        // plain replace on the joined list works because none of these four names occurs inside
        // another field name.
        selectField = selectField.replace("yrpg_period_name", "yrpg_period_name as yrpg_period_n")
                .replace("yrpg_company_name", "yrpg_company_name as yrpg_company_n")
                .replace("yrpg_sales_team_name", "yrpg_sales_team_name as yrpg_sales_team_n")
                .replace("yrpg_custom_name", "yrpg_custom_name as yrpg_custom_n");
        resultDataSet = resultDataSet.select(selectField);
        //总返利占比
        resultDataSet =
                resultDataSet.addField("case when yrpg_sales_amount != null and yrpg_sales_amount != 0 then (yrpg_un_down_delivery + yrpg_un_business_delivery + yrpg_un_end_delivery + yrpg_down_delivery + yrpg_business_deliver + yrpg_end_delivery)  /yrpg_sales_amount  else 0 end", "yrpg_proportion");

        // yrpg_proportion sums all six rebate columns and divides by the sales amount, e.g. 30 on
        // 600 gives 0.05. A null or zero sales amount gives 0 instead.
        return resultDataSet;

    }

    /**
     * Grouping keeps only the listed keys plus the summed rm_cope_rc and drops billstatus. Rows
     * differing only in billstatus A and B therefore merge, e.g. 10 and 15 become 25.
     */
    private static DataSet getRows(DataSet rcDataSet) {
        //添加已返利和未返利辅助字段
        rcDataSet = rcDataSet.addField("case when billstatus='A' or billstatus = 'B' then 0 else 1 end ", "status");
        //分组
        rcDataSet = rcDataSet.groupBy(new String[]{"yrpg_period", "yrpg_period_name", "yrpg_company", "yrpg_company_name", "yrpg_sales_team", "yrpg_sales_team_name", "yrpg_custom", "yrpg_custom_name", "rm_customer", "rm_rc_type", "status", "rm_rebate_expense"}).sum("rm_cope_rc").finish();
        return rcDataSet;
    }

    /**
     * 收集要查询的字段
     *
     */
    private List<String> columnsCollection() {
        // These are output names after the _n renames in getResultDataSet; query applies a header
        // filter only for them.
        List<String> columns = new ArrayList<>();
        columns.add("yrpg_period_n");
        columns.add("yrpg_company_n");
        columns.add("yrpg_sales_team_n");
        columns.add("yrpg_custom_n");
        columns.add("yrpg_sales_amount");
        columns.add("yrpg_un_down_delivery");
        columns.add("yrpg_un_business_delivery");
        columns.add("yrpg_un_end_delivery");
        columns.add("yrpg_down_delivery");
        columns.add("yrpg_business_deliver");
        columns.add("yrpg_end_delivery");
        columns.add("yrpg_proportion");
        return columns;
    }

}
