/*
 * Drives the terminate date popup opened by the stop flow. beforeClick throws on a date outside
 * the parent bill's agreement period, and click sends a valid date back to the parent and closes.
 */
package yrpg.gmscm.rc.rcd.agreement.form;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description:  终止弹框
 */
public class AgmApplyTerminatePopFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so both handlers below run for the OK button.
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        DynamicObject parentBill = this.getView().getParentView().getModel().getDataEntity();
        Date startDate = parentBill.getDate("rm_agreement_begin");
        Date endDate = parentBill.getDate("rm_agreement_end");
        Date currentDate = this.getView().getModel().getDataEntity().getDate("rm_terminate_date");
        // 日期为空时交由点击事件提示
        if (currentDate != null && (currentDate.before(startDate) || currentDate.after(endDate))){
            throw new KDBizException("终止日期不在协议日期范围内，请重新选择终止日期！");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        Date rmTerminateDate = (Date) this.getModel().getValue("rm_terminate_date");
        String key = c.getKey();
        if ("btnok".equals(key)) {
            if(rmTerminateDate ==null){
                this.getView().showTipNotification("终止日期不能为空！");
            }else {
                Map<String,Object> map = new HashMap<>();
                map.put("rm_terminate_date",rmTerminateDate);
                // The key must be rm_terminate_date, the one the parent's closedCallBack reads.
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }
}
