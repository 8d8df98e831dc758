/*
 * Drives invoice extraction for an application form whose entry grid "yrpg_entryentity" holds
 * extracted invoice rows. When the "invoice_extraction" operation succeeds, it opens the
 * "yrpg_invoice_extraction" form as a modal dialog. The dialog receives the main body, the sales
 * team, a date range read from "yrpg_saleteam_invoicedate" and two amounts. When the dialog
 * closes, the rows it returns are appended to the grid and the form is saved. The receivable bills
 * are then written back with true, and an integration service is called with flag 1. Deleting grid
 * rows reverses this: the write-back runs with false and the service runs with flag 0 before the
 * rows go, and the form is saved after they are gone.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import cn.romens.cloud.sdk.entity.FormEntryFastWriter;
import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang.StringUtils;

import yrpg.gmscm.rc.rcd.apply.integservice.CallIntegService;

//开票提取
public class InvoiceExtractionFormPlugin extends AbstractFormPlugin  {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        if ("invoice_extraction".equalsIgnoreCase(itemKey)) {
        }

    }
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if(StringUtils.equals("yrpg_entryentity",e.getEntryProp().getName())){
            // Bill numbers go into a raw list, one per deleted row, for the write-back below.
            List billnoList = new ArrayList();
            int[] rowIndex = e.getRowIndexs();
            List<String> sourcebillidList = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            // The indexes are the rows about to be removed, so their values are read here, before
            // the model drops them.
            for (int  index : rowIndex) {
                Object billno = this.getModel().getValue("yrpg_sourcebillno", index);
                billnoList.add(billno);
                // Each deleted row must have a yrpg_sourcebillid, because toString on a null value
                // throws and ends this handler.
                sourcebillidList.add(this.getModel().getValue("yrpg_sourcebillid", index).toString());
            }
            // The params are the list of source bill ids followed by 0, which marks removal;
            // writeInvoiceEntry sends 1 for added rows.
            params.add(sourcebillidList);
            params.add(0);
            //回写应收单开票状况及金额
            InvoiceBillWriteBack.writeBackInvoiceBill(billnoList,false);

            //增加调用 红字单数据发生变化的服务
            CallIntegService.callIntegrated("slm_rc_530_JDE_RedBillDataUpdate", params);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if(StringUtils.equals("yrpg_entryentity",e.getEntryProp().getName())){
           // Saving here stores the grid without the removed rows, after the write-back in
           // beforeDeleteRow has already run.
           this.getView().invokeOperation("save");

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("invoice_extraction".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("yrpg_invoice_extraction");
                Map<String, Object> map = new HashMap<>();
                // The dialog needs both the main body and the sales team; if either is missing, a
                // tip is shown and the form is not opened.
                DynamicObject ticketBusiness = (DynamicObject) this.getModel().getValue("yrpg_main_body");
                if (ticketBusiness != null) {
                    map.put("yrpg_main_body", ticketBusiness.getPkValue());
                }else {
                    this.getView().showTipNotification("兑付对象为空");
                }
                DynamicObject salesTeam = (DynamicObject) this.getModel().getValue("yrpg_sales_team");
                if (salesTeam != null) {
                    map.put("yrpg_sales_team", salesTeam.getPkValue());
                    // getDateRange returns an empty map when the team has no invoice-date row, and
                    // then the begin, end and team-select params are null.
                    Map daterange = getDateRange(salesTeam.getPkValue());
                    map.put("yrpg_date_begin", daterange.get("beginDate"));
                    map.put("yrpg_date_end", daterange.get("endDate"));

                    map.put("yrpg_stri_teamselect",daterange.get("striTeamSelect"));
                } else {
                    this.getView().showTipNotification("销售队伍为空");
                }
                map.put("rm_apply_rc", this.getModel().getValue("rm_apply_rc"));
                map.put("yrpg_reversal_amount", this.getModel().getValue("yrpg_reversal_amount"));
                // The popup opens only when both references are set, so a missing value shows a
                // tip and nothing more.
                if (ticketBusiness != null&&salesTeam!=null) {
                    // closedCallBack does not check this action id, so it handles any list of rows
                    // the child returns.
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_invoice_extract"));
                    formShowParameter.setCustomParams(map);
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(formShowParameter);
                }

            }

        }

    }



    /**
     * The date range for a sales team is built from its invoice-date rows. Each row overwrites the
     * same keys, so the last row read wins, and no rows gives an empty map.
     */
    public Map<String, Object> getDateRange(Object saleteam) {
        Map<String, Object> map = new HashMap();
        // The "id != 0" condition is only combined with the sales-team match that narrows the
        // rows.
        QFilter qFilter = new QFilter("id", "!=", 0);
        qFilter.and("yrpg_saleteam", "=", saleteam);
        DataSet dataSet = RMAlgoQuery.queryDataSet(
                "yrpg_saleteam_invoicedate",
                "billno,yrpg_saleteam,yrpg_year,yrpg_month,yrpg_day,yrpg_stri_teamselect",
                qFilter.toArray(), null);
        for (Row row : dataSet) {
            // getInteger results are unboxed into int, so a null year, month or day throws a
            // NullPointerException.
            int upyear = row.getInteger("yrpg_year");
            int upmonth = row.getInteger("yrpg_month");
            int upday = row.getInteger("yrpg_day");
            Calendar begincalendar = Calendar.getInstance();
            // The begin date is the current year minus yrpg_year, on month yrpg_month (Calendar
            // months start at 0, hence the -1) and day yrpg_day, at 00:00:00. For example, year 1,
            // month 3 and day 15 give 15 March of last year. The milliseconds keep the current
            // instant's value, because set does not clear them.
            begincalendar.set(begincalendar.get(Calendar.YEAR) - upyear, upmonth - 1, upday, 0, 0, 0);
            Date begindate = begincalendar.getTime();
            map.put("beginDate", begindate);
            Calendar endcalendar = Calendar.getInstance();
            // The end date is always the current moment.
            Date enddate = endcalendar.getTime();
            map.put("endDate", enddate);
            Boolean striTeamSelect=row.getBoolean("yrpg_stri_teamselect");
            map.put("striTeamSelect",striTeamSelect);
        }
        return map;
    }

    //回调
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        // The return data is cast to a list of row maps; null means the dialog closed without
        // data, and then nothing is written.
        List<Map<String, Object>> list = (List<Map<String, Object>>) closedCallBackEvent.getReturnData();
        if (list != null){
            writeInvoiceEntry(list);
        }
    }
    //回写数据
    public void writeInvoiceEntry(List<Map<String,Object>> list){
        IFormView view = this.getView();
        List<String> billnoList = new ArrayList<>();
        List<String> sourcebillidList = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // The writer collects rows with addRow, creates them in one batch with
        // batchCreateNewEntryRow, and shows them after updateView.
        FormEntryFastWriter entryFastWriter = FormEntryFastWriter.create(view,"yrpg_entryentity");
        for (Map<String,Object> stringObjectMap:list){
            entryFastWriter.addRow(stringObjectMap);
            // Each returned map must contain yrpg_sourcebillno and yrpg_sourcebillid, because
            // toString on a missing value throws.
            billnoList.add(stringObjectMap.get("yrpg_sourcebillno").toString());
            sourcebillidList.add(stringObjectMap.get("yrpg_sourcebillid").toString());
        }
        params.add(sourcebillidList);
        // The flag 1 marks the rows as added; beforeDeleteRow sends 0 for the same service.
        params.add(1);
        entryFastWriter.batchCreateNewEntryRow();
        // The save runs after the rows are created in the model and before the view is refreshed,
        // so the new rows are stored first.
        this.getView().invokeOperation("save");
        entryFastWriter.updateView();
        //回写发票对账
        InvoiceBillWriteBack.writeBackInvoiceBill(billnoList,true);

        //增加调用 红字单数据发生变化的服务
        CallIntegService.callIntegrated("slm_rc_530_JDE_RedBillDataUpdate", params);
        this.getView().showSuccessNotification("发票提取成功!!!");
    }
}
