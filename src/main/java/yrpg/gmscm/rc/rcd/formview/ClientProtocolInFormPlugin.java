/*
 * A report form plugin that rejects a query unless at least one accounting period is selected, and
 * turns on sorting and filtering for a fixed list of grid columns.
 */
package yrpg.gmscm.rc.rcd.formview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.events.SortAndFilterEvent;

import rm.fsdk.biz.report.RMAbstractReportFormPlugin;

/**
 * 报表表单插件：查询校验及排序过滤设置
 */
public class ClientProtocolInFormPlugin extends RMAbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();

        DynamicObjectCollection fPeriod = filter.getDynamicObjectCollection("yrpg_f_period");
        // A missing collection and an empty one get the same tip, and the query stops in both
        // cases.
        if (fPeriod == null) {
            getView().showTipNotification("会计期间不能为空！");
            return false;
        }
        if (fPeriod.isEmpty()) {
            getView().showTipNotification("会计期间不能为空！");
            return false;
        }

        return true;
    }

    /**
     * 设置哪些排序过滤
     * @param allColumns 表格所有字段
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        List<String> columns = columnsCollection();
        // Columns not in the list keep whatever sort and filter settings they already had. This
        // method never switches those settings off.
        for (SortAndFilterEvent allColumn : allColumns) {
            if (columns.contains(allColumn.getColumnName())) {
                allColumn.setSort(true);
                allColumn.setFilter(true);
            }
        }
    }

    /**
     * 获取支持排序过滤的字段
     * @return 字段标识列表
     */
    private List<String> columnsCollection() {
        // These are grid column keys, and each must equal SortAndFilterEvent.getColumnName()
        // exactly for that column to be enabled.
        List<String> columns = new ArrayList<>();
        columns.add("yrpg_period_n");
        columns.add("yrpg_calc_date");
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
