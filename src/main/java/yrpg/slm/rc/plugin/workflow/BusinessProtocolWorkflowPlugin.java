/*
 * Picks approvers for the 商务经理 node of a workflow started from an rm_rc_agreement_apply bill.
 * calcUserIds loads the bill by the process business key and reads the number of its org.
 * getApproveUserId then reads the yrpg_business_approve matrix rows for that office and returns
 * the yrpg_bus_manager user of each row. Nodes outside TASK_NAME_SET get an empty list. A listed
 * node that finds no approver raises KDBizException naming the node and the office code.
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

//业务协议申请单
public class BusinessProtocolWorkflowPlugin implements IWorkflowPlugin {

    private static final String FORM_NAME = "yrpg_business_approve";//表单标识

    private static final String PROCESS_FROM_NAME = "rm_rc_agreement_apply";//流程发起
    /**
     * Node names this plugin resolves. Each name also needs a case in getApproveUserId's switch;
     * without one it yields no ids and calcUserIds throws.
     */
    private static final Set<String> TASK_NAME_SET;

    static {
        TASK_NAME_SET = new HashSet<>();

        TASK_NAME_SET.add("商务经理");
    }

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        final String businessKey = execution.getBusinessKey();
        // String.valueOf turns a null task name into "null", which is not in the set, so a null
        // name takes the empty-list branch.
        String taskName = String.valueOf(execution.getCurrentTask().getName());
        if(!TASK_NAME_SET.contains(taskName)){
            return new ArrayList<>();
        }
        //业务协议申请单
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessKey,PROCESS_FROM_NAME);

        DynamicObject orgObject = bill.getDynamicObject("org"); //办事处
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
        // Matrix rows must match the status and enable enum keys and the bill's office number.
        // Several matching rows contribute several ids, so the same user can appear twice.
        QFilter queryFilter = new QFilter("status","=",StatusEnum.C.getKey()).and("enable","=",EnableEnum.A.getKey())
                .and("yrpg_office.number","=",orgNumber);
        DynamicObjectCollection approveDynamicCollection = QueryServiceHelper.query(FORM_NAME,"number,name,yrpg_bus_manager",queryFilter.toArray());

        List<Long> userIds = new ArrayList<>();
        if (approveDynamicCollection == null){
            return userIds;
        }
        approveDynamicCollection.forEach(approveObject->{
            Long userId = null;
            switch (taskName){
                case "商务经理":
                    userId = approveObject.getLong("yrpg_bus_manager");
                    break;
            }
            // Rows whose yrpg_bus_manager is null or zero add nothing. A matrix with only such
            // rows ends in the exception in calcUserIds.
            if (userId != null && userId != 0L){
                userIds.add(userId);
            }
        });
        return userIds;
    }
}
