/*
 * Runs a selection dialog. registerListener attaches this plugin to the "btnok" button, and click
 * then returns the chosen yrpg_cash_modify key to the parent form and closes the dialog.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import cn.romens.cloud.xdepot.plugin.form.RMAbstractFormPlugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;

/**
 * 确定时将所选的 yrpg_cash_modify 主键返回给父页面,未选择时返回 0
 */
public class ModifyMainBodyFormPlugin extends RMAbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getControl("btnok");
        button.addClickListener(this);
    }

    /**
     * Clicks on other controls registered to this plugin are ignored by the key check.
     */
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            DynamicObject yrpgCashModify = (DynamicObject) this.getModel().getValue("yrpg_cash_modify");
            // When nothing is chosen, the parent receives an Integer 0 instead of a primary key,
            // so it must handle both.
            Object cashModify = 0;
            if (yrpgCashModify != null){
                cashModify = yrpgCashModify.getPkValue();
            }
            // The data is returned before close so that the parent's close callback can read it.
            this.getView().returnDataToParent(cashModify);
            this.getView().close();
        }
    }
}
