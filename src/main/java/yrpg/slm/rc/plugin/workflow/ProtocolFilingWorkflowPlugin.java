/*
 * Supplies the approver for the 集团基层会计 node of a workflow on rm_rc_agreement_apply bills.
 * calcUserIds reads the bill's rm_saleorg office number. getApproveUserId collects the
 * yrpg_jc_accounting user from each matching yrpg_jc_approve_matrix row. Other nodes get an empty
 * list, and a missing approver raises KDBizException.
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

//协议建档审批单流程引擎
public class ProtocolFilingWorkflowPlugin implements IWorkflowPlugin {

    /**
     * Matrix form keyed by office number, with a single accounting person column.
     */
    private static final String FORM_NAME = "yrpg_jc_approve_matrix";//表单标识

    private static final String PROCESS_FROM_NAME = "rm_rc_agreement_apply";//流程发起
    private static final Set<String> TASK_NAME_SET;

    static {
        TASK_NAME_SET = new HashSet<>();

        TASK_NAME_SET.add("集团基层会计");
    }

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        final String businessKey = execution.getBusinessKey();
        // Names are compared exactly. A node whose name differs even slightly from the set entry
        // gets an empty list.
        String taskName = String.valueOf(execution.getCurrentTask().getName());
        if(!TASK_NAME_SET.contains(taskName)){
            return new ArrayList<>();
        }
        //协议申请单
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessKey,PROCESS_FROM_NAME);

        DynamicObject orgObject = bill.getDynamicObject("rm_saleorg"); //办事处
        String formOrgNumber = orgObject.getString("number");

        List<Long> userIds = getApproveUserId(taskName,formOrgNumber);
        if(userIds == null || userIds.isEmpty()){
            throw new KDBizException("节点："+taskName+"，办事处编码："+formOrgNumber+"未设置对应的审批人");

        }
        return userIds;
    }
    /**
     * 根据审批节点查询审批单据的审批人员
     * @param taskName 节点名称
     * @param orgNumber 办事处编码
     * @return 审批人ID列表
     */
    private List<Long> getApproveUserId(String taskName,String orgNumber){
        // Only rows with the required status and enable keys and this office count. If none exist,
        // the list stays empty and calcUserIds throws.
        QFilter queryFilter = new QFilter("status","=",StatusEnum.C.getKey()).and("enable","=",EnableEnum.A.getKey())
                .and("yrpg_office.number","=",orgNumber);
        DynamicObjectCollection approveDynamicCollection = QueryServiceHelper.query(FORM_NAME,"number,name," +
                        "yrpg_jc_accounting",queryFilter.toArray());

        List<Long> userIds = new ArrayList<>();
        if (approveDynamicCollection == null){
            return userIds;
        }
        approveDynamicCollection.forEach(approveObject->{
            Long userId = null;
            // Single-case switch. Any other name leaves userId null and adds nothing.
            switch (taskName){
                case "集团基层会计":
                    userId = approveObject.getLong("yrpg_jc_accounting");
                    break;
            }
            // A null or zero id means the column is unset, so the row is skipped.
            if (userId != null && userId != 0L){
                userIds.add(userId);
            }
        });
        return userIds;
    }
}
