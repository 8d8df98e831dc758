/*
 * Report form plugin that rejects a query whose yrpg_f_period filter has no selection, showing a
 * tip notification, and enables sorting and filtering only on report columns named in a fixed list
 * of fourteen field keys. verifyQuery and setSortAndFilter work independently, and
 * columnsCollection is used only by setSortAndFilter.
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
 * 申折总额报表插件
 */
public class AgmAmountCountFormPlugin extends RMAbstractReportFormPlugin {
    /**
     * Returns false after showing the tip, so the parameters fail verification; any non-empty
     * period selection passes.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection fPeriod = filter.getDynamicObjectCollection("yrpg_f_period");
        // A null collection and an empty selection are both rejected.
        if(fPeriod == null || fPeriod.isEmpty()){
            this.getView().showTipNotification("会计期间不能为空！");
            return false;
        }
        return true;
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        List<String> columns = columnsCollection();
        // Columns absent from the list keep whatever sort and filter settings they already had;
        // for example, an event named yrpg_period gets both switched on.
        for (SortAndFilterEvent e : allColumns) {
            if (columns.contains(e.getColumnName())) {
                e.setSort(true);
                e.setFilter(true);
            }
        }
    }

    /**
     * 数据库字段对应（注意必须都相同）
     * @return
     */
    private List<String> columnsCollection(){
        // Entries are compared with equals, so each must match a column name exactly, case
        // included.
        List<String> columns = new ArrayList<>( );
        columns.add("yrpg_period");//会计期间
        columns.add("yrpg_calc_date");//计算日期
        columns.add("yrpg_company");//核算总组织
        columns.add("yrpg_sales_team_name");//核算组织
        columns.add("yrpg_custom");//客户
        columns.add("yrpg_types_of_fee");//费用类型
        columns.add("yrpg_unsure_rc_amount");//待定申折金额根据费用类型
        columns.add("yrpg_sure_rc_amount");//申折总额根据费用类型
        columns.add("yrpg_declare_total");//金蝶申折总额
        columns.add("yrpg_redness_total");//红冲扣减总额
        columns.add("yrpg_low_op_total");//低开通道费总额
        columns.add("yrpg_public_total");//公摊费用总额
        columns.add("yrpg_predict_total");//预计支出总额
        columns.add("yrpg_sure_undeclare_total");//确认未申折总额
        return columns;
    }
}
