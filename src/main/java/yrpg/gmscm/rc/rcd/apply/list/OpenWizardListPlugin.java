/*
 * List plugin that, after the openwizard operation, opens the rm_rcd_wizard form as a modal dialog
 * and, when it closes, refreshes the list and shows a success notice if the wizard returned
 * "success".
 */
package yrpg.gmscm.rc.rcd.apply.list;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Description :计算结果生成后，点击小助手打开向导,通过开窗的方式打开,标准开窗的关闭回调
 **/
public class OpenWizardListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("openwizard".equals(operateKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rm_rcd_wizard");
            showParameter.getOpenStyle().setShowType(ShowType.Modal); // 设置该页面显示的方式
            // This callback id must equal the one tested in closedCallBack, or the close is not
            // handled there.
            showParameter.setCloseCallBack(new CloseCallBack(this, "rm_rcd_wizard"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Description :标准关闭页面回调
     **/
    public void closedCallBack(ClosedCallBackEvent args) {

        String actionId = args.getActionId();
        if ("rm_rcd_wizard".equals(actionId)) {
            // 刷新页面数据
            this.getView().invokeOperation("refresh");
            // The refresh runs on every close of the wizard; the notice appears only for the exact
            // string success.
            Object returnData = args.getReturnData();
            if ("success".equals(returnData)) {
                getView().showSuccessNotification("生成成功！");
            }
        }
    }


}
