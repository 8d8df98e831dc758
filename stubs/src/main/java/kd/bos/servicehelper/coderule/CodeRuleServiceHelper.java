// Stand-in for the host platform's code rule service: numbers made of the prefix the entity's
// metadata gives ("codeRule") and a running sequence kept in the store.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {

    /** The entity's code rule, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        String prefix = Meta.entity(entityNumber).getDesign().getString("codeRule");
        return prefix == null ? null : new CodeRuleInfo(entityNumber, prefix);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return codeRule == null ? null : Store.nextNumber(codeRule.getEntity(), codeRule.getPrefix());
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return getNumber(getCodeRule(entityNumber, dataEntity, orgId), dataEntity);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityNumber, dataEntity, orgId);
        }
        return numbers;
    }
}
