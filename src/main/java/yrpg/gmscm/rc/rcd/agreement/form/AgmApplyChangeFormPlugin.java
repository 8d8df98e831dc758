/*
 * Prefills an agreement apply form as a change of an existing application when the opener passes
 * the source bill id and a change type. afterBindData loads the source and changeAgm sets the
 * type, the new flag and the main agreement number.
 */
package yrpg.gmscm.rc.rcd.agreement.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yrpg.gmscm.rc.rcd.enumerate.AgmApplyTypeEnum;

/**
 * @Description: 协议申请变更表单插件
 */
public class AgmApplyChangeFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        Long changeBill = (Long) this.getView().getFormShowParameter().getCustomParams().get("ischangebill");
        String changeType = (String) this.getView().getFormShowParameter().getCustomParams().get("change_type");
        this.getView().getPageCache().remove("ischangebill");
        // A form opened without both params binds normally.
        if(changeBill!=null && changeType!=null){
            DynamicObject agreementApply = BusinessDataServiceHelper.loadSingle(changeBill,"rm_rc_agreement_apply");
            changeAgm(agreementApply,changeType);
        }
    }

    private void changeAgm(DynamicObject agreementApply,String type){
        this.getModel().setValue("rm_apply_type",type);
        this.getModel().setValue("rm_if_new",true);
        String billno = "";
        // A NEW source is its own main agreement; any other passes on its stored main number, so a
        // chain of changes keeps pointing at the first agreement.
        if(AgmApplyTypeEnum.NEW.getKey().equals(agreementApply.getString("rm_apply_type"))){
            billno = agreementApply.getString("billno");
        }else {
            billno = agreementApply.getString("rm_agm_change_main");
        }
        this.getModel().setValue("rm_agm_change_main",billno);
    }
}
