/*
 * When rm_sale_org or billno changes, looks up the company that owns the selected sales
 * organization and writes its id into rm_account_org, or 0 when the lookup result has no id.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 切换销售组织时，重新设置核算组织字段
 *
 */
public class RcApplyChangeOrgFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("rm_sale_org".equals(key) || "billno".equals(key)) {
            DynamicObject rmSaleOrg = (DynamicObject) this.getModel().getValue("rm_sale_org");
            // A cleared sales organization leaves rm_account_org at its previous value.
            if (rmSaleOrg != null) {
                //由销售组织找到销售组织公司
                Map<String, Object> companyFromOrg = OrgUnitServiceHelper.getCompanyfromOrg(rmSaleOrg.getPkValue());
                this.getModel().setValue("rm_account_org", companyFromOrg.getOrDefault("id", 0L));
            }
        }
    }
}
