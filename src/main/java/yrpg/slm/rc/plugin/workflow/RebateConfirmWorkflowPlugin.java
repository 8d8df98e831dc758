/*
 * Supplies approvers to a workflow node. calcUserIds reads the current task name and, only for the
 * two names in taskNameSet, loads the bill by its business key. It then takes the numbers of the
 * bill's rm_offer and yrpg_sales_team references and passes them to getApproveUserId. That method
 * queries yrpg_rebate_approve rows matching both numbers with status C and enable A, and from each
 * row picks the user column tied to the task name. An empty result makes calcUserIds throw instead
 * of returning no approvers.
 */
package yrpg.slm.rc.plugin.workflow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

import yrpg.gmscm.rc.rcd.enumerate.EnableEnum;
import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;

/**
 * 返利页面workflow审批人选择
 */
public class RebateConfirmWorkflowPlugin implements IWorkflowPlugin {
    private static final String formName = "yrpg_rebate_approve";
    private static final String processFromName = "rm_rcd_calc_result";
    /**
     * Task names for which approvers are resolved; each must also match a case label in
     * getApproveUserId, or no user is collected for it.
     */
    private static final Set<String> taskNameSet;
    static {
        taskNameSet = new HashSet<>();
        taskNameSet.add("驻外零售/基层会计/结算会计");
        taskNameSet.add("集团零售/基层会计/复合会计");
    }

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        String businessKey = execution.getBusinessKey();
        // 获取节点名称
        String taskName = String.valueOf(execution.getCurrentTask().getName());
        // Any other node gets an empty list, so this plugin assigns nobody there and no bill is
        // loaded.
        if (!taskNameSet.contains(taskName)) {
            // 工作流的节点名称不需要进行审核人配置
            return new ArrayList<>();
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessKey, processFromName);
        // 查询事业处对象
        DynamicObject orgObject = bill.getDynamicObject("rm_offer");
        // 获取事业处编码
        String formOrgNumber = orgObject.getString("number");

        DynamicObject saleTeamObject = bill.getDynamicObject("yrpg_sales_team");
        String saleTeamNumber = saleTeamObject.getString("number");

        List<Long> userIds = getApproveUserId(taskName, formOrgNumber, saleTeamNumber);
        // getApproveUserId returns a non-null list, so this throws when no row passed the filter
        // or every matching row lacked a user for this node.
        if (userIds==null || userIds.isEmpty()) {
            // 不存在对应的审核人员
            throw new KDBizException("节点：" + taskName + "，办事处编码：" + formOrgNumber + "未设置对应的审批人");
        }
        return userIds;
    }

    private List<Long> getApproveUserId(String taskName, String orgNumber, String saleTeamNumber) {
        QFilter queryFilter = new QFilter("status","=",StatusEnum.C.getKey())
                .and("enable","=",EnableEnum.A.getKey())
                .and("yrpg_office.number","=",orgNumber)
                .and("yrpg_sale_team.number", "=", saleTeamNumber);
        DynamicObjectCollection approveDynamicCollection = QueryServiceHelper.query(formName,"number,name,yrpg_zw_accounting,yrpg_jt_accounting",queryFilter.toArray());
        List<Long> userIds= new ArrayList<>();
        if (approveDynamicCollection == null) {
            return userIds;
        }
        // Several matching rows add several ids in query order; for example, two rows both holding
        // user 1001 in yrpg_zw_accounting give [1001, 1001].
        approveDynamicCollection.forEach(approveObj -> {
            Long userId = null;
            switch (taskName) {
                case "驻外零售/基层会计/结算会计":
                    userId = approveObj.getLong("yrpg_zw_accounting");
                    break;
                case "集团零售/基层会计/复合会计":
                    userId = approveObj.getLong("yrpg_jt_accounting");
                    break;
                default:
                    break;
            }
            // A zero id counts as no user, so a row whose column holds 0 contributes nothing.
            if (userId != null && userId != 0L) {
                userIds.add(userId);
            }
        });
        return userIds;
    }
}
