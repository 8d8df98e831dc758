/*
 * Keeps the org field set to the company that owns the selected sales org, recomputed whenever the
 * sales org or the bill number changes.
 */
package yrpg.gmscm.rc.rcd.agreement.form;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @Description: 根据销售组织带出所属公司
 */

public class AgmApplyChangeOrgFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if("rm_saleorg".equals(key) || "billno".equals(key)){
            DynamicObject rmSaleOrg = (DynamicObject) this.getModel().getValue("rm_saleorg");
            // Clearing the sales org leaves org as it was; a lookup with no id sets org to 0L.
            if(rmSaleOrg!=null){
                Map<String, Object> companyFromOrg = OrgUnitServiceHelper.getCompanyfromOrg(rmSaleOrg.getPkValue());
                this.getModel().setValue("org",companyFromOrg.getOrDefault("id",0L));
            }
        }
    }
}
