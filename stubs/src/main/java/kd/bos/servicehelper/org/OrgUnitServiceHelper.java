// Stand-in for the host platform's organization service, read from the bos_org records: an org's
// parent is its "parent" field, and its company is the nearest org up the parents (itself first)
// whose pattern is the company pattern, Orgform02.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {

    private static final String COMPANY_PATTERN = "Orgform02";

    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.find("bos_org", orgId);
        while (org != null) {
            DynamicObject pattern = org.getDynamicObject("orgpattern");
            if (pattern != null && COMPANY_PATTERN.equals(pattern.getString("number"))) {
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
            org = org.getDynamicObject("parent");
        }
        return company;
    }

    /** Each org's parent id, 0 for an org without one. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewType, List<Long> orgIds) {
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject org = Store.find("bos_org", orgId);
            if (org != null) {
                parents.put(orgId, org.getLong("parent"));
            }
        }
        return parents;
    }
}
