/*
 * After the operation's transaction, sets each application's org field to the company that
 * OrgUnitServiceHelper finds for its sales org, then saves all bills.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

/**
 * 销售组织写入核算组织
 */
public class AgmApplySubmitGetOrgOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject rmSaleOrg = dynamicObject.getDynamicObject("rm_saleorg");
            if (rmSaleOrg != null) {
                // Resolves the company from the sales org's primary key. A bill without a sales
                // org keeps its current org.
                Map<String, Object> companyFromOrg = OrgUnitServiceHelper.getCompanyfromOrg(rmSaleOrg.getPkValue());
                // Writes 0L when the lookup result has no "id" entry.
                dynamicObject.set("org", companyFromOrg.getOrDefault("id", 0L));
            }
        }
        // Saves all bills of the operation, including those without a sales org.
        SaveServiceHelper.update(dynamicObjects);
    }

    /**
     * Loads all application fields so that rm_saleorg can be read after the operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        List<String> applyFields = GetFieldsHelper.getAllFieldsList("rm_rc_agreement_apply");
        fieldKeys.addAll(applyFields);
    }
}
