/*
 * Checks an invoice report query before it runs, and opens chosen report columns to sorting and
 * filtering. verifyQuery blocks the query while either invoice date bound is empty.
 * setSortAndFilter enables both only for the names returned by columnsCollection.
 */
package yrpg.gmscm.rc.rcd.formview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.events.SortAndFilterEvent;

import rm.fsdk.biz.report.RMAbstractReportFormPlugin;

/**
 * 发票冲差查询
 *
 */
public class InvoiceRedRinseFormPlugin extends RMAbstractReportFormPlugin {
    /**
     * The begin date is checked first, so with both bounds empty only the begin message shows.
     * Returning false stops the query.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        Date begin = filter.getDate("yrpg_invoice_begin");
        Date end = filter.getDate("yrpg_invoice_end");
        if (begin == null) {
            this.getView().showTipNotification("开始值不能为空！");
            return false;
        }
        if (end == null) {
            this.getView().showTipNotification("结束值不能为空！");
            return false;
        }

        return true;
    }

    /**
     * Columns not in the list are left as they come; sort and filter are never set to false here.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> e) {
        List<String> columns = columnsCollection();
        for (SortAndFilterEvent sortAndFilterEvent : e) {
            if(columns.contains(sortAndFilterEvent.getColumnName())){
                sortAndFilterEvent.setSort(true);
                sortAndFilterEvent.setFilter(true);
            }
        }
    }

    /**
     * 返回可排序和过滤的字段
     *
     */
    private List<String> columnsCollection() {
        // Names must equal report column names exactly, since contains compares whole strings.
        List<String> columns = new ArrayList<>();
        columns.add("yrpg_invoice_date");
        columns.add("yrpg_period");
        columns.add("yrpg_company");
        columns.add("yrpg_sales_team");
        columns.add("yrpg_custom");
        columns.add("yrpg_provincial_company");
        columns.add("yrpg_can_be_red");
        columns.add("yrpg_can_offset_price");
        columns.add("yrpg_price");
        columns.add("yrpg_qty");
        columns.add("billno");
        columns.add("yrpg_invoice_num");
        columns.add("yrpg_goods_name");
        columns.add("yrpg_goods_trade_code");
        return columns;
    }
}
