/*
 * Obtains a batch of document numbers for one form by wrapping the form's cached entity type in a
 * new, unsaved record and passing it to the code-rule service with the requested count.
 */
package yrpg.gmscm.rc.rcd.tools.integservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class RuleInfoIntegService {

    /**
     * 获取指定数量的单号.
     * @param entityid  表单标识.
     * @param count  单据数量.
     * @return 单号数组.
     */
    public static String[] getRuleInfo(String entityid, int count) {
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entityid));
        return CodeRuleServiceHelper.getBatchNumber(entityid, dynamicObject, null, count);
    }
}
