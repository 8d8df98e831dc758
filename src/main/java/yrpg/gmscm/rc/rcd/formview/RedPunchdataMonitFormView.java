/*
 * Builds a red-punch monitoring report with one row per period, accounting org and sales team.
 * Monthly red-punch amounts come from approved result records, summed through the business entries
 * they point to. Monthly invoice sums, annual plan amounts, yearly red-punch sums and yearly
 * invoice sums are then attached by successive left joins on period, org and team codes, and
 * ratios are added as computed fields. query reads the report filter, builds the data set through
 * getVerifyResultFilters, and narrows it by the head filters of the listed columns; getPayType and
 * getSaleTime supply the pay-type id and the yearly period ids used by the record and invoice
 * queries.
 */
package yrpg.gmscm.rc.rcd.formview;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

import rm.fsdk.biz.report.RMAbstractReportQueryPlugin;

import yrpg.gmscm.rc.rcd.enumerate.PayTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;

public class RedPunchdataMonitFormView extends RMAbstractReportQueryPlugin {
    /**
     * Report entry point: builds the full data set first, then narrows it column by column with
     * the head filters.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        // Called before the loop below reads headFilterMap.
        initHeadFilterMap(filter);
        DataSet resultDataSet = getVerifyResultFilters(filter);
        List<String> columnsCollection = columnsCollection();
        // Only keys in the fixed column list are looked up, so any other key in headFilterMap is
        // ignored; each match filters the previous result again, so the filters combine as an AND.
        for (String key : columnsCollection) {
            if (headFilterMap.containsKey(key)) {
                QFilter qFilter = headFilterMap.get(key);
                String headFilter = qFilter.toString();
                // The QFilter text is used as the DataSet filter expression, with null '' turned
                // back into plain null; text values keep their quotes.
                headFilter = headFilter.replace("null ''", "null");
                resultDataSet = resultDataSet.filter(headFilter);
            }
        }
        return resultDataSet;
    }

    /**
     * Starts from the business entries of result bills that have matching records, then adds
     * invoice, plan and yearly figures by left join; a join that finds no match leaves its column
     * empty without dropping the row.
     */
    private DataSet getVerifyResultFilters(FilterInfo filter) {
        List<QFilter> qFilterList = new ArrayList<QFilter>();
        Date begindate = filter.getDate("yrpg_begindate");
        Date enddate = filter.getDate("yrpg_enddate");
        List<Long> periodList = new ArrayList<>();
        DynamicObjectCollection periodCollection = filter.getDynamicObjectCollection("yrpg_period");
        // The selected period ids feed the biz query, the monthly invoice query and the lookup of
        // the report year.
        periodCollection.forEach(n -> periodList.add(n.getLong("id")));
        Object org = null;
        if (filter.getDynamicObject("yrpg_org") != null) {
            // The org primary key is compared with "=" in the biz, annual plan and yearly record
            // queries; the invoice sums are matched to it by org code in the joins instead.
            org = filter.getDynamicObject("yrpg_org").getPkValue();
        }
        String saleteamType = "";
        // A missing or empty saleteam type leaves saleteamType empty, which only matters for the
        // trader-type check near the end.
        if (!"".equals(filter.getString("yrpg_saleteam_type"))) {
            saleteamType = filter.getString("yrpg_saleteam_type");
        }
        qFilterList.add(new QFilter("yrpg_billdate", ">=", begindate));
        qFilterList.add(new QFilter("yrpg_billdate", "<=", enddate));
        List<Long> salesTeamList = new ArrayList<>();
        DynamicObjectCollection salesTeamCollection = filter.getDynamicObjectCollection("yrpg_sales_team");
        if (salesTeamCollection != null) {
            salesTeamCollection.forEach(n -> salesTeamList.add(n.getLong("id")));
        }
        // Period, org and team conditions are added only when something was selected, so an empty
        // selection leaves that field unrestricted.
        if (periodList.size() > 0) {
            qFilterList.add(new QFilter("rm_rcd_rc_result_biz.yrpg_period", "in", periodList));
        }
        if (org != null) {
            qFilterList.add(new QFilter("rm_rcd_rc_result_biz.rm_account_org", "=", org));
        }
        if (salesTeamList.size() > 0) {
            qFilterList.add(new QFilter("yrpg_sales_team", "in", salesTeamList));
        }
        DataSet resultBizData = RMAlgoQuery.queryDataSet("rm_rcd_rc_result",
                "id,rm_rcd_rc_result_biz.id,rm_rcd_rc_result_biz.rm_rc_dataid,rm_rcd_rc_result_biz.yrpg_period.number as yrpg_periodcode," +
                        "rm_rcd_rc_result_biz.yrpg_period.name as yrpg_periodname,rm_rcd_rc_result_biz.rm_account_org.number as yrpg_orgcode," +
                        "rm_rcd_rc_result_biz.rm_account_org.name as yrpg_orgname,yrpg_sales_team.number as yrpg_saleteamcode," +
                        "yrpg_sales_team.name as yrpg_saleteamname", qFilterList.toArray(new QFilter[0]), null);
        // A grouping with no aggregate keeps one row per business entry id and its labels, and
        // drops the bill id column.
        resultBizData = resultBizData.groupBy(new String[]{"rm_rcd_rc_result_biz.id", "yrpg_periodcode", "yrpg_periodname", "yrpg_orgcode", "yrpg_orgname",
                "yrpg_saleteamcode", "yrpg_saleteamname"}).finish();
        //通过result_biz与result_record 做核销差异 ,同做leftJoin

        QFilter recordQfilter = new QFilter("rm_rcd_rc_result_record.rm_audit_status", "=", StatusEnum.B.getKey());
        recordQfilter.and("rm_rcd_rc_result_record.rm_apply_pay_type", "=", getPayType());
        if (salesTeamList.size() > 0) {
            recordQfilter.and("yrpg_sales_team", "in", salesTeamList);
        }
        DataSet resultRecordData = RMAlgoQuery.queryDataSet("rm_rcd_rc_result",
                "id,rm_rcd_rc_result_record.rm_business_list,rm_rcd_rc_result_record.rm_the_apply_rc ", recordQfilter.toArray(), null);
        // rm_business_list holds the business entry id a record applies to, so this gives one
        // summed amount per business entry for the join below.
        resultRecordData = resultRecordData.groupBy(new String[]{"rm_rcd_rc_result_record.rm_business_list"})
                .sum("rm_rcd_rc_result_record.rm_the_apply_rc").finish();

        resultBizData = resultBizData.leftJoin(resultRecordData).on("rm_rcd_rc_result_biz.id", "rm_rcd_rc_result_record.rm_business_list").select(resultBizData.getRowMeta().getFieldNames(),
                new String[]{"rm_rcd_rc_result_record.rm_the_apply_rc as yrpg_mon_redpunch_amount"}).finish();
        // Entries without any matching record are dropped, so the report lists only entries that
        // carry red-punch amounts.
        resultBizData = resultBizData.filter("yrpg_mon_redpunch_amount != null");
        // Collapses biz-level rows to one row per period, org and team, adding up the monthly
        // red-punch amounts, so that each such row meets its invoice sum once.
        resultBizData = resultBizData.groupBy(new String[]{"yrpg_periodcode", "yrpg_periodname", "yrpg_orgcode", "yrpg_orgname",
                "yrpg_saleteamcode", "yrpg_saleteamname"}).sum("yrpg_mon_redpunch_amount").finish();
        // 匹配月度开票金额
        QFilter invoiceQFilter = new QFilter("yrpg_ordertype", "!=", "CV");
        invoiceQFilter.and("yrpg_cant_offsetsign", "=", false);
        invoiceQFilter.and("yrpg_period", "in", periodList);
        DataSet invoiceDataSet = RMAlgoQuery.queryDataSet("yrpg_invoice_account", "yrpg_period.number,yrpg_compmany.number," +
                "yrpg_sales_team.number,yrpg_gross_amount", invoiceQFilter.toArray(), null);
        invoiceDataSet = invoiceDataSet.groupBy(new String[]{"yrpg_period.number", "yrpg_compmany.number", "yrpg_sales_team.number"})
                .sum("yrpg_gross_amount").finish();
        // The invoice side was grouped on exactly these three join keys, so each report row
        // matches at most one sum.
        resultBizData = resultBizData.leftJoin(invoiceDataSet).on("yrpg_periodcode", "yrpg_period.number")
                .on("yrpg_orgcode", "yrpg_compmany.number")
                .on("yrpg_saleteamcode", "yrpg_sales_team.number")
                .select(resultBizData.getRowMeta().getFieldNames(), new String[]{"yrpg_gross_amount as yrpg_mon_invoice_amount"}).finish();

        //年度 返利计划策划
        QFilter annualPlanQfilter = new QFilter("billstatus", "=", StatusEnum.C.getKey());
        if (org != null)
            annualPlanQfilter.and("yrpg_annual_entity.yrpg_annual_plan_com", "=", org);
        if (salesTeamList.size() > 0) {
            annualPlanQfilter.and("yrpg_annual_entity.yrpg_annual_plan_team", "in", salesTeamList);
        }
        // The year window is the year of the selected periods (the last one read when they span
        // years; the current year when none is found), so a query over last year's periods reads
        // that year's plans and sums.
        int year = LocalDate.now().getYear();
        DataSet periodYearDataSet = RMAlgoQuery.queryDataSet("bd_period", "periodyear", new QFilter("id", "in", periodList).toArray(), null);
        for (Row row : periodYearDataSet) {
            year = row.getInteger("periodyear");
        }
        periodYearDataSet.close();
        // Whatever today's date, withYear followed by firstDayOfYear or lastDayOfYear lands on the
        // first or last day of the chosen year; the window runs from midnight of the first day to
        // the last nanosecond of the last.
        LocalDate firstDayOfYear = LocalDate.now().withYear(year).with(TemporalAdjusters.firstDayOfYear());
        LocalDateTime firstMoment = LocalDateTime.of(firstDayOfYear, LocalTime.MIN);
        LocalDate lastDayOfYear = LocalDate.now().withYear(year).with(TemporalAdjusters.lastDayOfYear());
        LocalDateTime lastMoment = LocalDateTime.of(lastDayOfYear, LocalTime.MAX);
        annualPlanQfilter.and("yrpg_datefield", ">=", firstMoment);
        annualPlanQfilter.and("yrpg_datefield", "<=", lastMoment);
        DataSet annualPlanDataSet = RMAlgoQuery.queryDataSet("yrpg_annual_plan",
                "yrpg_annual_entity.yrpg_annual_plan_red,yrpg_annual_entity.yrpg_annual_plan_com.number as orgnumber,yrpg_annual_entity.yrpg_annual_plan_com.name as orgname," +
                        "yrpg_annual_entity.yrpg_annual_plan_team.number as saleteamnumber,yrpg_annual_entity.yrpg_annual_plan_team.name as saleteamname",
                annualPlanQfilter.toArray(), null);
        // Plans are summed per org and team only, with no period key, so every period row of the
        // same org and team gets the same yearly plan figure.
        annualPlanDataSet = annualPlanDataSet.groupBy(new String[]{"orgnumber", "saleteamnumber"})
                .sum("yrpg_annual_entity.yrpg_annual_plan_red").finish();
        resultBizData = resultBizData.leftJoin(annualPlanDataSet).on("yrpg_orgcode", "orgnumber")
                .on("yrpg_saleteamcode", "saleteamnumber")
                .select(resultBizData.getRowMeta().getFieldNames(), new String[]{"yrpg_annual_entity.yrpg_annual_plan_red as yrpg_year_redpuch_amount"}).finish();
        //红包采购累计金额
        List<Long> periodIdList = getSaleTime(year);
        // Like the monthly record query, only approved records are counted into the yearly sum.
        QFilter yearRecordQfilter = new QFilter("rm_rcd_rc_result_record.rm_apply_pay_type", "=", getPayType());
        yearRecordQfilter.and("rm_rcd_rc_result_record.rm_audit_status", "=", StatusEnum.B.getKey());
        if (org != null)
            yearRecordQfilter.and("rm_rcd_rc_result_biz.rm_account_org", "=", org);
        if (salesTeamList.size() > 0) {
            yearRecordQfilter.and("yrpg_sales_team", "in", salesTeamList);
        }
        // When no period of that year is found, this condition is skipped and the yearly
        // red-punch sum covers records of all periods.
        if (periodIdList.size() > 0)
            yearRecordQfilter.and("rm_rcd_rc_result_biz.yrpg_period", "in", periodIdList);
        DataSet yearRecordDataSet = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", "rm_rcd_rc_result_record.rm_the_apply_rc," +
                " rm_rcd_rc_result_biz.rm_account_org.number as yrpgorgcode,rm_rcd_rc_result_biz.rm_account_org.name as yrpgorgname," +
                "yrpg_sales_team.number as yrpgsaleteamcode,yrpg_sales_team.name as yrpgsaleteamname," +
                "rm_rcd_rc_result_biz.id as yrpgbizid,rm_rcd_rc_result_record.rm_business_list as yrpgbizlist", yearRecordQfilter.toArray(), null);
        // The query pairs every business line of a bill with every record; each record is kept
        // only with the business line it belongs to, so it is counted once.
        yearRecordDataSet = yearRecordDataSet.filter("yrpgbizid = yrpgbizlist");
        // Summed per org and team code; like the plan figure, the yearly red-punch sum is repeated
        // on each period row of that org and team.
        yearRecordDataSet = yearRecordDataSet.groupBy(new String[]{"yrpgorgcode", "yrpgsaleteamcode"}).sum("rm_rcd_rc_result_record.rm_the_apply_rc").finish();
        resultBizData = resultBizData.leftJoin(yearRecordDataSet).on("yrpg_orgcode", "yrpgorgcode")
                .on("yrpg_saleteamcode", "yrpgsaleteamcode")
                .select(resultBizData.getRowMeta().getFieldNames(), new String[]{"rm_rcd_rc_result_record.rm_the_apply_rc as yrpg_year_puchsum_amount"}).finish();
        //红包采累计采购金额
        QFilter allInvoiceQFilter = new QFilter("yrpg_ordertype", "!=", "CV");
        allInvoiceQFilter.and("yrpg_cant_offsetsign", "=", false);
        allInvoiceQFilter.and("yrpg_period", "in", periodIdList);
        DataSet allInvoiceDataSet = RMAlgoQuery.queryDataSet("yrpg_invoice_account",
                "yrpg_compmany.number,yrpg_sales_team.number,yrpg_gross_amount", allInvoiceQFilter.toArray(), null);
        allInvoiceDataSet = allInvoiceDataSet.groupBy(new String[]{"yrpg_compmany.number", "yrpg_sales_team.number"}).sum("yrpg_gross_amount").finish();
        resultBizData = resultBizData.leftJoin(allInvoiceDataSet).on("yrpg_orgcode", "yrpg_compmany.number")
                .on("yrpg_saleteamcode", "yrpg_sales_team.number").select(resultBizData.getRowMeta().getFieldNames(),
                new String[]{"yrpg_gross_amount as yrpg_year_puchsum_invoice"}).finish();

        // Every joined side was grouped on its own join keys, so rows stay one per period, org and
        // team; this grouping returns the same keys with the five amounts as sums.
        resultBizData = resultBizData.groupBy(new String[]{"yrpg_periodcode", "yrpg_periodname", "yrpg_orgcode", "yrpg_orgname", "yrpg_saleteamcode",
                "yrpg_saleteamname"}).sum("yrpg_mon_redpunch_amount")
                .sum("yrpg_mon_invoice_amount").sum("yrpg_year_redpuch_amount")
                .sum("yrpg_year_puchsum_amount").sum("yrpg_year_puchsum_invoice")
                .finish();
//如果选择交易商类型的,年度计划金额为0
        if ("1".equals(saleteamType)) {
            // The yearly plan column is overwritten after the final grouping, so the progress
            // ratio below divides by this 0.
            resultBizData = resultBizData.updateField("yrpg_year_redpuch_amount", "0");
        }
        // Monthly share: red-punch amount over invoice amount of the same period, org and team.
        resultBizData = resultBizData.addField("yrpg_mon_redpunch_amount / yrpg_mon_invoice_amount", "yrpg_redpunch_ratio");
        // Yearly share: example 450 of red punches against 9000 of invoices gives 0.05, which
        // stays a fraction.
        resultBizData = resultBizData.addField("yrpg_year_puchsum_amount / yrpg_year_puchsum_invoice", "yrpg_year_puchsum_ratio");
        // Yearly progress: red-punch sum against the annual plan amount.
        resultBizData = resultBizData.addField("yrpg_year_puchsum_amount / yrpg_year_redpuch_amount", "yrpg_puchsum_sche");
        // Percent conversion is only done for the monthly ratio: 0.025 becomes 2.5, and the next
        // line turns it into "2.5%". The two yearly ratios stay as fractions.
        resultBizData = resultBizData.updateField("yrpg_redpunch_ratio", "yrpg_redpunch_ratio*100");
        resultBizData = resultBizData.addField("String(yrpg_redpunch_ratio)+'%'", "yrpg_redpunch_ratio_str");

        return resultBizData;
    }

    /**
     * Finds the rebate payment whose number equals the RedPunch key and returns the id of the
     * first row read; called once for the monthly record filter and once for the yearly one.
     */
    public Long getPayType() {
        QFilter qFilter = new QFilter("number", "=", PayTypeEnum.RedPunch.getKey());
        DataSet rebatePayData = RMAlgoQuery.queryDataSet("rm_rc_rebate_payment", "id", qFilter.toArray(), null);
        return rebatePayData.next().getLong("id");
    }

    /**
     * Returns the ids of all YXQJ-type periods of the given year.
     */
    public List<Long> getSaleTime(int year) {
        QFilter qFilter = new QFilter("periodyear", "=", year);
        qFilter.and("periodtype.number", "=", "YXQJ");
        DataSet periodDataSet = RMAlgoQuery.queryDataSet("bd_period", "id", qFilter.toArray(), null);
        // The list is empty when the year has no YXQJ period; the yearly record query then skips
        // its period condition.
        List<Long> periodIdList = new ArrayList<>();
        for (Row row : periodDataSet) {
            periodIdList.add(row.getLong("id"));
        }
        return periodIdList;
    }

    /**
     * Output columns on which query applies head filters; yrpg_redpunch_ratio_str is not listed,
     * so it is never narrowed by a head filter.
     */
    private List<String> columnsCollection() {
        List<String> columns = new ArrayList<>();
        columns.add("yrpg_periodcode");
        columns.add("yrpg_periodname");
        columns.add("yrpg_orgcode");
        columns.add("yrpg_orgname");
        columns.add("yrpg_saleteamcode");
        columns.add("yrpg_saleteamname");
        columns.add("yrpg_mon_redpunch_amount");
        columns.add("yrpg_mon_invoice_amount");
        columns.add("yrpg_redpunch_ratio");
        columns.add("yrpg_year_redpuch_amount");
        columns.add("yrpg_year_puchsum_amount");
        columns.add("yrpg_year_puchsum_invoice");
        columns.add("yrpg_year_puchsum_ratio");
        columns.add("yrpg_puchsum_sche");
        return columns;
    }
}
