/*
 * Builds the agreement amount report. query turns the filter panel into two QFilter lists, one for
 * rm_rcd_calc_result and one for rm_rcd_rc_result, and passes them to getResultDataSet. That
 * method merges both tables and the rc result application logs into one row per period, company,
 * sales team, customer and fee type, with estimated, approved, declared and predicted amounts.
 * Calc rows are split by bill status: only rows whose status is not A or B are matched against
 * approved amounts, and the rest add their estimate alone. query then narrows the finished dataset
 * by any column header filters the user set.
 */
package yrpg.gmscm.rc.rcd.formview;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

import rm.fsdk.biz.report.RMAbstractReportQueryPlugin;

import yrpg.gmscm.rc.rcd.enumerate.ApplyStatusEnum;
import yrpg.gmscm.rc.rcd.enumerate.PayTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.RcTypeEnum;

/**
 * 协议金额统计报表查询插件
 */
public class AgmAmountCountQueryPlugin extends RMAbstractReportQueryPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        // 获取过滤条件
        FilterInfo filter = getQueryParam().getFilter();
        // Must run before the header filter loop below, which reads headFilterMap.
        this.initHeadFilterMap(filter);
        // 获取核算结果表及核批结果表查询过滤条件
        List<QFilter> qrResultFilters = getVerifyResultFilters(filter);
        List<QFilter> resultFilters = getResultFilters(filter);
        // 获取核定数据
        DataSet resultDataSet = getResultDataSet(qrResultFilters, resultFilters, filter);
        // 表头过滤条件
        List<String> columnsCollection = columnsCollection();
        // Each listed column that has a header filter narrows resultDataSet once more, so several
        // header filters combine as AND. Columns not returned by columnsCollection are never
        // filtered here, even if the user set a filter on them.
        for (String key : columnsCollection) {
            if (headFilterMap.containsKey(key)) {
                QFilter qFilter = headFilterMap.get(key);
                String headFilter = qFilter.toString();
                // The QFilter text is used as a DataSet filter expression, so any "null ''" in it
                // is reduced to "null" first.
                headFilter =  headFilter.replace("null ''", "null");
                resultDataSet = resultDataSet.filter(headFilter);
            }
        }
        return resultDataSet;

        }

    /**
     * 核算结果表过滤条件
     * @param filter 报表过滤信息
     * @return 过滤条件列表
     */
    private List<QFilter> getVerifyResultFilters(FilterInfo filter) {
        // 查询数据
        List<QFilter> qFilterList = new ArrayList<>();

        // A null or empty selection leaves the list empty, and no period condition is added
        // further down. The same holds for sales teams and customers.
        List<Long> fPeriodList = new ArrayList<Long>();
        DynamicObjectCollection fPeriod = filter.getDynamicObjectCollection("yrpg_f_period");
        if (fPeriod != null){
            fPeriod.forEach(n -> {
                fPeriodList.add(n.getLong("id"));
            });
        }
        DynamicObject fCompany = filter.getDynamicObject("yrpg_f_company");
        DynamicObject fProvincialCompany = filter.getDynamicObject("yrpg_f_provincial_company");
        List<Long> saleTeamList = new ArrayList<>();
        DynamicObjectCollection saleTeamCollection = filter.getDynamicObjectCollection("yrpg_f_sales_team");
        if (saleTeamCollection != null) {
            saleTeamCollection.forEach(n -> {
                saleTeamList.add(n.getLong("id"));
            });
        }
        List<Long> fCustomList = new ArrayList<>();
        DynamicObjectCollection fCustom = filter.getDynamicObjectCollection("yrpg_f_custom");
        if (fCustom != null) {
            fCustom.forEach(n -> {
                fCustomList.add(n.getLong("id"));
            });
        }


        // 发票日期过滤条件
        Date invoiceBegin = filter.getDate("yrpg_invoice_begin");
        Date invoiceEnd = filter.getDate("yrpg_invoice_end");
        // Either date bound may be missing. When it is set, it adds an inclusive condition of its
        // own.
        if (invoiceBegin != null) {
            qFilterList.add(new QFilter("yrpg_invoice_date", ">=", invoiceBegin));
        }
        if (invoiceEnd != null) {
            qFilterList.add(new QFilter("yrpg_invoice_date", "<=", invoiceEnd));
        }

        if (!fPeriodList.isEmpty()) {
            qFilterList.add(new QFilter("rm_rcd_calc_result_biz.rm_period", "in", fPeriodList));
        }

        if (fCompany != null) {
           qFilterList.add(new QFilter("rm_rcd_calc_result_biz.rm_account_org","=",fCompany.getPkValue()));
        }

        if (fProvincialCompany != null) {
            qFilterList.add(new QFilter("rm_rcd_calc_result_biz.rm_provincial_company","=",fProvincialCompany.getPkValue()));
        }

        if (!saleTeamList.isEmpty()) {
            qFilterList.add(new QFilter("yrpg_sales_team", "in", saleTeamList));
        }

        if (!fCustomList.isEmpty()) {
            // A selected customer id matches when it is either the main body or the customer of
            // the entry. getResultDataSet later keeps only the field that fits the rebate type.
            qFilterList.add(new QFilter("rm_rcd_calc_result_biz.yrpg_main_body", "in", fCustomList).or(new QFilter("rm_rcd_calc_result_biz.rm_customer", "in", fCustomList)));
        }

        // Added unconditionally, so only these two rebate types are ever read, whatever else the
        // user picked.
        qFilterList.add(new QFilter("rm_rc_type.number","in",new String[]{RcTypeEnum.EXP_BUSINESSLIST.getKey(),RcTypeEnum.INVOICE_ACCOUNT.getKey()}));


        return qFilterList;
    }

    private List<QFilter> getResultFilters(FilterInfo filter) {
        // 查询数据
        List<QFilter> qFilterList = new ArrayList<>();

        List<Long> fPeriodList = new ArrayList<Long>();
        DynamicObjectCollection fPeriod = filter.getDynamicObjectCollection("yrpg_f_period");
        if (fPeriod != null) {
            fPeriod.forEach(n -> {
                fPeriodList.add(n.getLong("id"));
            });
        }
        DynamicObject fCompany = filter.getDynamicObject("yrpg_f_company");
        DynamicObject fProvincialCompany = filter.getDynamicObject("yrpg_f_provincial_company");
        List<Long> saleTeamList = new ArrayList<>();
        DynamicObjectCollection saleTeamCollection = filter.getDynamicObjectCollection("yrpg_f_sales_team");
        if (saleTeamCollection != null) {
            saleTeamCollection.forEach(n -> {
                saleTeamList.add(n.getLong("id"));
            });
        }
        List<Long> fCustomList = new ArrayList<>();
        DynamicObjectCollection fCustom = filter.getDynamicObjectCollection("yrpg_f_custom");
        if (fCustom != null) {
            fCustom.forEach(n -> {
                fCustomList.add(n.getLong("id"));
            });
        }

        // 发票日期（核批结果表不按发票日期过滤）
        Date invoiceBegin = filter.getDate("yrpg_invoice_begin");
        Date invoiceEnd = filter.getDate("yrpg_invoice_end");

        // Periods here are matched on yrpg_period of the rc result entry, while the calc result
        // side uses rm_period.
        if (!fPeriodList.isEmpty()) {
            qFilterList.add(new QFilter("rm_rcd_rc_result_biz.yrpg_period", "in", fPeriodList));
        }

        if (fCompany != null) {
            qFilterList.add(new QFilter("rm_rcd_rc_result_biz.rm_account_org","=",fCompany.getPkValue()));
        }

        if (fProvincialCompany != null) {
            qFilterList.add(new QFilter("rm_rcd_rc_result_biz.rm_provincial_company","=",fProvincialCompany.getPkValue()));
        }

        if (!saleTeamList.isEmpty()) {
            qFilterList.add(new QFilter("yrpg_sales_team", "in", saleTeamList));
        }

        if (!fCustomList.isEmpty()) {
            qFilterList.add(new QFilter("rm_rcd_rc_result_biz.yrpg_main_body", "in", fCustomList).or(new QFilter("rm_rcd_rc_result_biz.rm_customer", "in", fCustomList)));
        }

        qFilterList.add(new QFilter("rm_rc_type.number","in",new String[]{RcTypeEnum.EXP_BUSINESSLIST.getKey(),RcTypeEnum.INVOICE_ACCOUNT.getKey()}));


        return qFilterList;
    }

    /**
     * 获取报表结果数据
     * @param filters 核算结果表过滤条件
     * @param resultFilters 核批结果表过滤条件
     * @param filter 报表过滤信息
     * @return 汇总后的数据集
     */
    private DataSet getResultDataSet(List<QFilter> filters, List<QFilter> resultFilters, FilterInfo filter) {
        // Aliases rename the calc result fields to the report's yrpg_ column names. Later joins
        // and the union depend on these names, for example yrpg_period_id and yrpg_custom_id.
        DataSet verifyResultDataSet = RMAlgoQuery.queryDataSet("rm_rcd_calc_result",
                "billstatus,billno, rm_rc_type.number as rm_rc_type_number,rm_rc_type.name as rm_rc_type_name,rm_rcd_calc_result_biz.rm_period.name as yrpg_period, rm_rcd_calc_result_biz.rm_period as yrpg_period_id, rm_rcd_calc_result_biz.rm_account_org.name as yrpg_company, rm_rcd_calc_result_biz.rm_account_org as yrpg_company_id, yrpg_sales_team, yrpg_sales_team.name as yrpg_sales_team_name, rm_rcd_calc_result_biz.yrpg_main_body as yrpg_main_body, rm_rcd_calc_result_biz.yrpg_main_body.name as yrpg_custom1, rm_rcd_calc_result_biz.rm_customer as rm_customer, rm_rcd_calc_result_biz.rm_customer.name as yrpg_custom2, rm_rcd_calc_result_biz.rm_rebate_expense.number as rm_rebate_expense, rm_rcd_calc_result_biz.rm_rebate_expense.name as yrpg_types_of_fee, rm_rcd_calc_result_biz.rm_rebate_expense as rm_rebate_expense_id, rm_rcd_calc_result_biz.rm_rc_dataid as rm_rc_dataid, rm_rcd_calc_result_biz.rm_cope_rc as yrpg_unsure_rc_amount",
                filters.toArray(new QFilter[0]), null);

        // The displayed customer depends on the rebate type: '0101' takes the customer name,
        // '0102' takes the main body name, and any other type gives null.
        verifyResultDataSet = verifyResultDataSet.addField("case when rm_rc_type_number='0101' then yrpg_custom2 when rm_rc_type_number='0102' then yrpg_custom1 end","yrpg_custom");

        verifyResultDataSet = verifyResultDataSet.addField("case when rm_rc_type_number='0101' then rm_customer when rm_rc_type_number='0102' then yrpg_main_body end","yrpg_custom_id");

        List<String> fCustomList = new ArrayList<>();
        DynamicObjectCollection fCustom = filter.getDynamicObjectCollection("yrpg_f_custom");
        // This is stricter than the OR condition used in the query. For example, a '0101' row
        // whose main body is selected but whose customer is not passes the query, then is dropped
        // here because yrpg_custom_id holds the customer. The ids are joined as plain numbers, for
        // example "yrpg_custom_id in (12,34)".
        if (fCustom != null && !fCustom.isEmpty()) {
            fCustom.forEach(n -> {
                fCustomList.add(n.getLong("id") + "");
            });

            verifyResultDataSet = verifyResultDataSet.filter("yrpg_custom_id in (" + String.join(",",fCustomList) + ")");
        }

        // status is 0 when billstatus is A or B and 1 otherwise. The two filters below split the
        // rows on it.
        verifyResultDataSet = verifyResultDataSet.addField("case when billstatus='A' or billstatus = 'B' then 0 else 1 end ","status");

        // 已审核单据
        DataSet auditResult = verifyResultDataSet.filter("status = 1");

        // 未审核单据
        DataSet submitResult = verifyResultDataSet.filter("status = 0");

        List<String> billNoList = new ArrayList();

        QFilter resultFilter = new QFilter("billno", "in", billNoList);
        // 核批结果表查询数据
        DataSet result = RMAlgoQuery.queryDataSet("rm_rcd_rc_result",
                "billno,rm_rc_type.number as rm_rc_type_number,rm_rc_type.name as rm_rc_type_name,rm_rcd_rc_result_biz.rm_rc_dataid as rm_rc_dataid,rm_rcd_rc_result_biz.yrpg_period as yrpg_period_id, rm_rcd_rc_result_biz.rm_account_org as yrpg_company_id, yrpg_sales_team, rm_rcd_rc_result_biz.yrpg_main_body as yrpg_main_body, rm_rcd_rc_result_biz.yrpg_main_body.name as yrpg_custom1, rm_rcd_rc_result_biz.rm_customer as rm_customer, rm_rcd_rc_result_biz.rm_customer.name as yrpg_custom2, rm_rcd_rc_result_biz.rm_rebate_expense as rm_rebate_expense_id, rm_rcd_rc_result_biz.rm_cope_rc as yrpg_sure_rc_amount,rm_rcd_rc_result_biz.id as entry_id"
                , resultFilters.toArray(new QFilter[0]), null);

        result = result.addField("case when rm_rc_type_number='0101' then yrpg_custom2 when rm_rc_type_number='0102' then yrpg_custom1 end","yrpg_custom");

        result = result.addField("case when rm_rc_type_number='0101' then rm_customer when rm_rc_type_number='0102' then yrpg_main_body end","yrpg_custom_id");

        // Reads a copy rather than result itself, so result is still available for the join with
        // the logs.
        for (Row row:result.copy()) {
            billNoList.add(row.getString("billno"));
        }




        // 核批结果申请日志
        DataSet resultApplyLog = RMAlgoQuery.queryDataSet("rm_rcd_rc_result",
                "billno,rm_rcd_rc_result_record.rm_business_list as rm_business_list,rm_rcd_rc_result_record.rm_the_apply_rc as rm_the_apply_rc,rm_rcd_rc_result_record.rm_audit_status as rm_audit_status,rm_rcd_rc_result_record.rm_apply_pay_type.number as rm_apply_pay_type",
                resultFilter.toArray(), null);

        // 冲红合计
        resultApplyLog = resultApplyLog.addField("case when rm_apply_pay_type = '" + PayTypeEnum.RedPunch.getKey() + "' and rm_audit_status =  '" + ApplyStatusEnum.Audit.getKey() + "' then rm_the_apply_rc else 0 end", "yrpg_redness_total");

        // 低开合计
        resultApplyLog = resultApplyLog.addField("case when rm_apply_pay_type = '" + PayTypeEnum.OpenLow.getKey() + "' and rm_audit_status =  '" + ApplyStatusEnum.Audit.getKey() +  "' then rm_the_apply_rc else 0 end", "yrpg_low_op_total");

        // 公关合计
        resultApplyLog = resultApplyLog.addField("case when rm_apply_pay_type = '" + PayTypeEnum.ForPublic.getKey() + "' and rm_audit_status =  '" + ApplyStatusEnum.Audit.getKey() + "' then rm_the_apply_rc else 0 end", "yrpg_public_total");

        // 冲销合计
        resultApplyLog = resultApplyLog.addField("case when rm_apply_pay_type = '" + PayTypeEnum.ChargeAgainst.getKey() + "' and rm_audit_status =  '" + ApplyStatusEnum.Audit.getKey() + "' then rm_the_apply_rc else 0 end", "yrpg_charge_against");

        // 在途(已申报)
        resultApplyLog = resultApplyLog.addField("case when rm_audit_status = '" + ApplyStatusEnum.Submit.getKey() + "' then rm_the_apply_rc else 0 end", "yrpg_declared_en_route");

        // Each log row adds rm_the_apply_rc only to the column whose pay type matches, and only
        // when it is audited. Submitted rows go to en route whatever their pay type. For example,
        // two audited red-punch logs of 30 and 20 on one entry give yrpg_redness_total 50. The
        // left join that follows, on entry_id = rm_business_list, leaves null totals on entries
        // that have no logs.
        resultApplyLog = resultApplyLog.groupBy(new String[]{"rm_business_list"}).sum("yrpg_redness_total").sum("yrpg_low_op_total").sum("yrpg_public_total").sum("yrpg_declared_en_route").sum("yrpg_charge_against").finish();

        // 核批结果关联申请日志
        result = result.leftJoin(resultApplyLog).on("entry_id","rm_business_list")
                .select(result.getRowMeta().getFieldNames(),new String[]{"yrpg_redness_total","yrpg_low_op_total","yrpg_declared_en_route","yrpg_public_total","yrpg_charge_against"}).finish();

        // Collapses the audited calc rows to one row per dimension combination, summing the
        // estimate before it is matched against approved amounts.
        auditResult = auditResult.groupBy(new String[]{"yrpg_period","yrpg_period_id","yrpg_company_id","yrpg_sales_team","yrpg_sales_team_name","yrpg_main_body","yrpg_custom","yrpg_custom_id","rm_rebate_expense","yrpg_types_of_fee","rm_rebate_expense_id","yrpg_company"}).sum("yrpg_unsure_rc_amount").finish();

        // Rows are matched on six dimension keys. When a group has no approved entry,
        // yrpg_sure_rc_amount and the log totals come back null.
        auditResult = auditResult.leftJoin(result).on("yrpg_period_id","yrpg_period_id")
        .on("yrpg_company_id","yrpg_company_id").on("yrpg_sales_team","yrpg_sales_team")
        .on("yrpg_main_body","yrpg_main_body").on("rm_rebate_expense_id","rm_rebate_expense_id").on("yrpg_custom_id","yrpg_custom_id")
                .select(auditResult.getRowMeta().getFieldNames(),new String[]{"yrpg_sure_rc_amount","yrpg_redness_total","yrpg_low_op_total","yrpg_declared_en_route","yrpg_public_total","yrpg_charge_against"})
                .finish();

        // Where an approved amount exists, the estimate is zeroed so the predicted total does not
        // count both. For example, estimate 100 with approved 80 becomes 0, while approved 0 or
        // null keeps 100.
        auditResult = auditResult.updateField("yrpg_unsure_rc_amount","case when yrpg_sure_rc_amount != 0 and yrpg_sure_rc_amount != null then 0 else yrpg_unsure_rc_amount end");

        // Only the four audited categories count as declared. The en route amount is kept
        // separate.
        auditResult = auditResult.addField("yrpg_redness_total+yrpg_low_op_total+yrpg_public_total+yrpg_charge_against","yrpg_declare_total");



        // These columns exist only on the audited side. They are added as null fields to the
        // unaudited rows so the union lines up.
        List<String> excludeList = new ArrayList<>();

        excludeList.add("yrpg_sure_rc_amount");
        excludeList.add("yrpg_redness_total");
        excludeList.add("yrpg_low_op_total");
        excludeList.add("yrpg_declared_en_route");
        excludeList.add("yrpg_public_total");
        excludeList.add("yrpg_charge_against");
        excludeList.add("yrpg_declare_total");

        // The order here matches the leading field order of auditResult: its group keys and then
        // yrpg_unsure_rc_amount. addNullField then appends the excluded columns in the same order
        // auditResult holds them.
        submitResult = submitResult.select(new String[]{"yrpg_period","yrpg_period_id","yrpg_company_id", "yrpg_sales_team","yrpg_sales_team_name","yrpg_main_body","yrpg_custom","yrpg_custom_id","rm_rebate_expense","yrpg_types_of_fee","rm_rebate_expense_id","yrpg_company","yrpg_unsure_rc_amount"});

        submitResult = submitResult.addNullField(excludeList.toArray(new String[0]));

        auditResult = auditResult.union(submitResult);

        String[] fieldNames = auditResult.getRowMeta().getFieldNames();

        // The estimate is added to the exclusions so it is summed rather than used as a grouping
        // key. selectFields therefore holds only the dimension columns.
        excludeList.add("yrpg_unsure_rc_amount");

        String[] selectFields = Stream.of(fieldNames).filter(field -> !excludeList.contains(field)).toArray(String[]::new);

        // Merges audited and unaudited rows that share the same dimensions. For example, an
        // audited estimate zeroed against approved 80, plus an unaudited estimate of 30, gives
        // unsure 30 and sure 80.
        auditResult = auditResult.groupBy(selectFields).sum("yrpg_redness_total").sum("yrpg_low_op_total").sum("yrpg_public_total").sum("yrpg_charge_against").sum("yrpg_declare_total").sum("yrpg_unsure_rc_amount").sum("yrpg_sure_rc_amount").sum("yrpg_declared_en_route").finish();

        // Predicted total = estimated + approved. For example, 0 + 80 = 80 after the zeroing
        // above; a line with nothing approved adds 0.
        auditResult = auditResult.addField("yrpg_unsure_rc_amount+(case when yrpg_sure_rc_amount = null then 0 else yrpg_sure_rc_amount end)","yrpg_predict_total");

        // Approved amount not yet declared. For example, approved 80 with declared 50 gives 30.
        auditResult = auditResult.addField("yrpg_sure_rc_amount-yrpg_declare_total","yrpg_sure_undeclare_total");


        return auditResult;
    }

    /**
     * 获取支持表头过滤的字段
     * @return 字段标识列表
     */
    private List<String> columnsCollection() {
        // The names must match output columns of getResultDataSet. yrpg_declared_en_route and
        // yrpg_charge_against are not listed, so header filters on them have no effect in query.
        List<String> columns = new ArrayList<>();
        columns.add("yrpg_period");
        columns.add("yrpg_company");
        columns.add("yrpg_sales_team_name");
        columns.add("yrpg_custom");
        columns.add("yrpg_types_of_fee");
        columns.add("yrpg_unsure_rc_amount");
        columns.add("yrpg_sure_rc_amount");
        columns.add("yrpg_declare_total");

        columns.add("yrpg_redness_total");
        columns.add("yrpg_low_op_total");
        columns.add("yrpg_public_total");

        columns.add("yrpg_predict_total");
        columns.add("yrpg_sure_undeclare_total");
        return columns;
    }
}
