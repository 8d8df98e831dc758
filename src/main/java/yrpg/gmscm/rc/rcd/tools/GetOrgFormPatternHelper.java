/*
 * Resolves the organization whose pattern number equals orgForm, starting from orgId and climbing
 * through direct superiors in the given view. For the pattern Orgform02 it asks the company lookup
 * for the company of the starting organization.
 */
package yrpg.gmscm.rc.rcd.tools;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class GetOrgFormPatternHelper {
	public static Long getPatternOrg(Long orgId,String orgForm,String orgViewType){
		DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		String orgPatternNumber = bosOrg.getDynamicObject("orgpattern").getString("number");
		if (!Objects.equals(orgPatternNumber,orgForm)){
			// Superiors are fetched before the branch, although the Orgform02 path reads the
			// company lookup's id instead.
			Map<Long, Long> orgParentMap = OrgUnitServiceHelper.getDirectSuperiorOrg(orgViewType, Collections.singletonList(orgId));
			if (Objects.equals(orgForm,"Orgform02")){
				Map<String, Object> companyFromOrg = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
				return (Long) companyFromOrg.get("id");
			}else {
				// Only the first map entry is examined: a non-zero superior recurses upward, while
				// zero, meaning no superior, is returned as 0. An empty map falls through and
				// returns 0L.
				for (Long childOrg : orgParentMap.keySet()) {
					Long parentOrg = orgParentMap.get(childOrg);
					// 上级组织不为0时继续向上查找
					if (parentOrg != 0){
						return getPatternOrg(parentOrg,orgForm,orgViewType);
					}else {
						return parentOrg;
					}
				}
			}
		}else {
			return orgId;
		}
		return 0L;
	}
}
