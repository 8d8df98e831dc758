/*
 * Runs the stop flow for an agreement apply bill in two steps. After the stop_agm_from operation,
 * a bill not yet terminated becomes a stop application for its own number and a modal terminate
 * popup opens. closedCallBack then takes the chosen date, flags the bill as terminated, trims
 * every second-level detail range to end no later than that date and refreshes the view.
 * rm_onterminate is the shared state that blocks a second stop.
 */
package yrpg.gmscm.rc.rcd.agreement.form;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import yrpg.gmscm.rc.rcd.enumerate.AgmApplyTypeEnum;

/**
 * @Description: 协议申请终止变更
 */
public class AgmApplyStopChangeFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("stop_agm_from".equals(args.getOperateKey())) {
            String billno = (String)this.getModel().getValue("billno");
            Boolean rmOnterminate = (Boolean)this.getModel().getValue("rm_onterminate");
            // A bill already flagged by closedCallBack only gets a tip, so the popup does not open
            // again.
            if(rmOnterminate){
                this.getView().showTipNotification("已终止，请勿重复终止！");
            }else{
                stopAgm(billno);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("rm_terminate_pop".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // If no map comes back (instanceof is false for null), the bill is left untouched.
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) returnData;
                Date stopDate = (Date) map.get("rm_terminate_date");
                this.getModel().setValue("rm_terminate_tag",true);
                this.getModel().setValue("rm_terminate_time",stopDate);
                // 按终止日期截断明细的日期范围
                for (DynamicObject rmRcPolicyrecordDtl : this.getModel().getEntryEntity("rm_rc_policyrecord_dtl")) {
                    DynamicObjectCollection rmRcPolicyDtlDtl = rmRcPolicyrecordDtl.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");
                    for (DynamicObject row : rmRcPolicyDtlDtl) {
                        Date begin = row.getDate("rm_date_begin");
                        Date end = row.getDate("rm_date_end");
                        // With a stop on day 15, a range of days 20–30 becomes 20–20, its end set
                        // to its own begin.
                        if(stopDate.before(begin)){
                            row.set("rm_date_end",begin);
                            continue;
                        }
                        // A range of days 1–10 already ends before day 15 and stays as it is.
                        if(end.before(stopDate)){
                            continue;
                        }
                        // A range of days 1–30 becomes 1–15; an end equal to the stop date is
                        // rewritten to the same value.
                        row.set("rm_date_end",stopDate);
                    }
                }
                // Set after the ranges are trimmed; afterDoOperation reads it to refuse a repeat
                // stop.
                this.getModel().setValue("rm_onterminate",true);
                this.getView().updateView();
            }
        }
    }

    /**
     * Turns the bill into a stop (type C) of this agreement, then opens the modal date picker.
     * Its result comes back through closedCallBack.
     */
    private void stopAgm(String billno){
        //协议变更
        this.getModel().setValue("rm_apply_type",AgmApplyTypeEnum.STOP.getKey());
        this.getModel().setValue("rm_agm_change_main",billno);
        // 弹框
        Map<String, Object> map = new HashMap<>();
        map.put("number",billno);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rm_terminate_pop");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(map);
        // The action id must match the one closedCallBack tests, or the returned date is ignored.
        showParameter.setCloseCallBack(new CloseCallBack(this,"rm_terminate_pop"));
        this.getView().showForm(showParameter);

    }
}
