/*
 * When yrpg_org_red or billno changes, looks up the company that owns the selected organization
 * and writes its id into yrpg_org, or 0 when the lookup result has no id.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 用户切换组织，重新设置财务组织字段
 *
 */
public class RedEvidenceChangeOrgFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("yrpg_org_red".equals(key) || "billno".equals(key)) {
            DynamicObject redOrg = (DynamicObject) this.getModel().getValue("yrpg_org_red");
            // A cleared organization leaves yrpg_org at its previous value.
            if (redOrg != null) {
                //由组织找到所属公司
                Map<String, Object> companyFromOrg = OrgUnitServiceHelper.getCompanyfromOrg(redOrg.getPkValue());
                this.getModel().setValue("yrpg_org", companyFromOrg.getOrDefault("id", 0L));
            }
        }
    }
}
