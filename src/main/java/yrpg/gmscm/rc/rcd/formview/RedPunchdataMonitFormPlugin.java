/*
 * Form-side handling for the red reversal monitoring report. verifyQuery blocks a query until
 * start date, end date and invoice period are filled, and setSortAndFilter turns on sorting and
 * filtering for a fixed set of columns.
 */
package yrpg.gmscm.rc.rcd.formview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.events.SortAndFilterEvent;

import rm.fsdk.biz.report.RMAbstractReportFormPlugin;

/**
 * 冲红数据监控报表的表单插件
 */
public class RedPunchdataMonitFormPlugin extends RMAbstractReportFormPlugin {
    /**
     * 监听查询事件，判断查询条件的合法性
     *
     * @param queryParam
     * @return false:校验不通过，true：校验通过
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        FilterItemInfo period = filter.getFilterItem("yrpg_period");
        FilterItemInfo begindate = filter.getFilterItem("yrpg_begindate");
        FilterItemInfo enddate = filter.getFilterItem("yrpg_enddate");
        // Checks run in the order start date, end date, period. The first empty one shows its tip
        // and returns false, so each attempt shows at most one message.
        if (begindate.getValue() == null) {
            getView().showTipNotification("请选择开始时间！");
            return false;
        }
        if (enddate.getValue() == null) {
            getView().showTipNotification("请选择结束时间！");
            return false;
        }
        if (period.getValue() == null) {
            getView().showTipNotification("请选择发票期间！");
            return false;
        }
        return true;
    }

    /**
     * 列的排序和筛选
     * @param allColumns
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        List<String> columns = columnsCollection();

        // Columns not in the list keep their existing sort and filter settings, and listed names
        // with no matching column are simply ignored.
        for (SortAndFilterEvent allColumn : allColumns) {
            if (columns.contains(allColumn.getColumnName())) {
                allColumn.setSort(true);
                allColumn.setFilter(true);
            }
        }
    }

    /**
     * 字段集合
     * @return
     */
    private List<String> columnsCollection() {
        // Names must equal the report column keys exactly, since matching uses List.contains with
        // string equality.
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
