/*
 * Unlocks the sales team field and sets the cross-team flag once the cross-team operation
 * succeeds. Whenever the sales team changes, it also fills the invoice date range. The range comes
 * from the invoice date settings stored for the chosen team. The start is a set month and day a
 * set number of years back, and the end is the current moment.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class InvoiceBeYoundTeamFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if(StringUtils.equals("beyoundteam", formOperate.getOperateKey())){
            if(args.getOperationResult() != null && args.getOperationResult().isSuccess()){
                striTeamSelect();
            }
        }
    }

    public void striTeamSelect(){
        getView().setEnable(true, "yrpg_sales_team");//销售团队-解锁
        getModel().setValue("yrpg_stri_teamselect",true);//跨团队提取-选择
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        IFormView view = this.getView();

        if(StringUtils.equals("yrpg_sales_team", fieldKey)){
            DynamicObject salesTeam =(DynamicObject) getModel().getValue("yrpg_sales_team");
            if(salesTeam != null){
                // If no settings row exists for the team, the map is empty and both date fields
                // are set to null.
                Map<String, Object> map = getDateRange(salesTeam.getPkValue());
                getModel().setValue("yrpg_date_begin",map.get("beginDate"));
                getModel().setValue("yrpg_date_end",map.get("endDate"));
                view.updateView();
            }
        }
    }

    public Map<String,Object> getDateRange(Object saleteam){
        Map<String,Object> map = new HashMap<>();
        QFilter qFilter = new QFilter("id","!=",0);
        qFilter.and("yrpg_saleteam","=",saleteam);
        DataSet dataSet = RMAlgoQuery.queryDataSet("yrpg_saleteam_invoicedate","billno,yrpg_saleteam,yrpg_year,yrpg_month,yrpg_day,yrpg_stri_teamselect",qFilter.toArray(),null);
        // Each row overwrites the same map keys, so when a team has several settings rows the last
        // row read wins.
        for(Row row :dataSet){

            //开始时间
            int upyear = row.getInteger("yrpg_year");
            int upmonth = row.getInteger("yrpg_month");
            int upday = row.getInteger("yrpg_day");
            Calendar begincalendar = Calendar.getInstance();
            // Calendar months are zero-based, hence the minus one. Example: year 1, month 4 and
            // day 1 give the first of April of last year at 00:00:00. This set call does not reset
            // milliseconds, so they keep the value of the current instant.
            begincalendar.set(begincalendar.get(Calendar.YEAR) - upyear,upmonth - 1,upday,0,0,0);
            Date begindate = begincalendar.getTime();

            map.put("beginDate", begindate);

            //结束时间
            Calendar endcalendar = Calendar.getInstance();
            Date enddate = endcalendar.getTime();
            map.put("endDate",enddate);

            //跨团队提取
            Boolean striTeamSelect = row.getBoolean("yrpg_stri_teamselect");
            map.put("striTeamSelect", striTeamSelect);

        }

        return map;
    }
}
