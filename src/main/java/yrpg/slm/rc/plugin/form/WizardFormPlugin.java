/*
 * When the rm_buttonap button is clicked, copies the header sales team into the yrpg_sale_force
 * field of every rm_rcd_wizard_entry row, stopping with a tip if the header has no sales team.
 */
package yrpg.slm.rc.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class WizardFormPlugin extends AbstractFormPlugin implements Plugin {

    /**
     * Registers the click handler for the rm_buttonap button; click still checks the control key
     * before acting.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"rm_buttonap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();
        String key = control.getKey();

        if("rm_buttonap".equals(key)){

            //将表头销售团队填充到每一行分录
            DynamicObject salesTeam = this.getModel().getDataEntity().getDynamicObject("yrpg_sales_team");
            // The header sales team must be set; if it is empty, the user is told and no row changes.
            if (salesTeam == null) {
                this.getView().showTipNotification("请填写销售队伍！");
                return;
            }
            DynamicObjectCollection entryList = this.getModel().getEntryEntity("rm_rcd_wizard_entry");

            // Sets each row by index through the model, passing the team's primary key; an empty
            // entry leaves nothing to do.
            for(int i = 0; i < entryList.size(); ++i){
                this.getModel().setValue("yrpg_sale_force", salesTeam.getPkValue(), i);
            }

        }

    }
}
