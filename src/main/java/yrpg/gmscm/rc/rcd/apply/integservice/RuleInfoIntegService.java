/*
 * Fetches a batch of codes from an entity's code rule, built against a blank instance of that
 * entity.
 */
package yrpg.gmscm.rc.rcd.apply.integservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class RuleInfoIntegService {

    /*
     * 获取单据在编码规则中对应的编码
     * */
    public static String[] getRuleInfo(String entityid,int count){

        // 构造一个动态实体对象
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entityid));

        // The array holds count numbers from that rule; the blank object carries the entity type
        // but no filled fields.
        return CodeRuleServiceHelper.getBatchNumber(entityid,dynamicObject ,null, count);

    }


}
