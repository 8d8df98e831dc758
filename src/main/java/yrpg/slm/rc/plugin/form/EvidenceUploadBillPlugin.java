/*
 * Adds a toolbar action that opens the evidence bill for the current upload bill. The click
 * handler looks for a yrpg_evidence bill whose yrpg_textfield equals this bill's number and opens
 * the first match as a modal. If there is none, it opens a new yrpg_evidence form and passes this
 * bill's id, number, main body, customer entry, sales organisation, invoice date and sales team as
 * custom parameters under the keys EvidenceReceiveBillPlugin reads.
 */
package yrpg.slm.rc.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 *证据上报基本信息
 *
 */
public class EvidenceUploadBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener on tbmain, itemClick below would not fire for the evidence button.
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        if ("yrpg_evidence_op".equalsIgnoreCase(itemKey)) {
            // Loads only the billno field, because the matched bill is used just for its primary
            // key.
            DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_evidence","billno",new QFilter[]{
                    new QFilter("yrpg_textfield","=",this.getModel().getDataEntity().getString("billno"))
            });
            if(bills.length>0){
                BillShowParameter billShowParameter=new BillShowParameter();
                billShowParameter.setFormId("yrpg_evidence");
                // With more than one match, the first loaded bill is opened.
                billShowParameter.setPkId(bills[0].getPkValue());
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(billShowParameter);
            }else{
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("yrpg_evidence");
                //上报单据的数据作为参数
                //id
                formShowParameter.setCustomParam("id",this.getModel().getDataEntity().getPkValue());
                //billno
                formShowParameter.setCustomParam("billno",this.getModel().getDataEntity().getString("billno"));
                //【主体业务供应链】
                formShowParameter.setCustomParam("business",this.getModel().getDataEntity().getDynamicObject("yrpg_main_body"));
                //【客户】
                formShowParameter.setCustomParam("cust",this.getModel().getEntryEntity("yrpg_rm_cust_merge_co"));
                //销售组织
                formShowParameter.setCustomParam("companyId",this.getModel().getDataEntity().getDynamicObject("rm_account_org").getPkValue());
                //JDE发票日期
                formShowParameter.setCustomParam("jdeDate",this.getModel().getDataEntity().getDate("yrpg_jdeinvoice_date"));
                //销售团队
                formShowParameter.setCustomParam("salesTeam",this.getModel().getDataEntity().getDynamicObject("yrpg_sales_team").getPkValue());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
        }
    }
}
