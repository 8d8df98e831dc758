/*
 * Lets the user pick a new financial body in a modal form after a successful rcmain operation.
 * When the form closes with a value, that value is stored in yrpg_cash_modify and written into
 * yrpg_main_body on every wizard entry row. WizardNewApplyFormPlugin's modify step reads
 * yrpg_cash_modify later.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import cn.romens.cloud.xdepot.plugin.form.RMAbstractFormPlugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 修改财务主体：
 * 操作成功后弹出修改页面，关闭后将返回的财务主体回填到表头和分录
 */

public class WizardOpenModifyFormPlugin extends RMAbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful rcmain operation opens the form; the super call runs first in every
        // case.
        if ("rcmain".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            FormShowParameter showParameter = new FormShowParameter();
            //页面标识
            showParameter.setFormId("yrpg_modify_main_body");
            //弹窗页面小编辑页面
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //设置返回值标记
            showParameter.setCloseCallBack(new CloseCallBack(this,"yrpg_modify_main_body"));
            //弹出页面
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Returns from other popups are passed over by this action id test.
        if("yrpg_modify_main_body".equals(closedCallBackEvent.getActionId())){
            Object returnData = closedCallBackEvent.getReturnData();
            // Nothing chosen (0) or the picker closed (null): the main body stays as it is.
            if (returnData == null || Integer.valueOf(0).equals(returnData)) {
                return;
            }
            this.getView().getModel().setValue("yrpg_cash_modify",returnData);
            // Entry rows are changed directly on the data objects, so the grid is refreshed
            // explicitly afterwards.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("rm_rcd_wizard_entry");
            for (DynamicObject row: entryEntity) {
                row.set("yrpg_main_body",returnData);
            }
            this.getView().updateView("rm_rcd_wizard_entry");
        }
    }
}
