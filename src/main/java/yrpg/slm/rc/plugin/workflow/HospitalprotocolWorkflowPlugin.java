/*
 * Finds the approvers for three nodes of a workflow on rm_rc_agreement_apply bills. calcUserIds
 * loads the bill and reads its rm_saleorg office number. getApproveUserId maps the current node to
 * one person column of the matching yrpg_hos_protocol matrix rows. Nodes not in TASK_NAME_SET get
 * an empty list. Listed nodes that resolve no id throw KDBizException naming the node and the
 * office.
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

//医院协议申请单审批
public class HospitalprotocolWorkflowPlugin implements IWorkflowPlugin {

    private static final String FORM_NAME = "yrpg_hos_protocol";//表单标识

    private static final String PROCESS_FROM_NAME = "rm_rc_agreement_apply";//流程发起
    /**
     * Three node names, each paired with a switch case and a selected column in getApproveUserId.
     */
    private static final Set<String> TASK_NAME_SET;

    static {
        TASK_NAME_SET = new HashSet<>();

        TASK_NAME_SET.add("办事处主任");
        TASK_NAME_SET.add("商务经理");
        TASK_NAME_SET.add("省公司经理");
    }

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        final String businessKey = execution.getBusinessKey();
        // A null task name becomes the string "null" and so falls into the empty-list branch.
        String taskName = String.valueOf(execution.getCurrentTask().getName());
        if(!TASK_NAME_SET.contains(taskName)){
            return new ArrayList<>();
        }
        //业务协议申请单
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessKey,PROCESS_FROM_NAME);

        // The office comes from rm_saleorg. It must be set, because its number is read
        // immediately.
        DynamicObject orgObject = bill.getDynamicObject("rm_saleorg"); //办事处
        String formOrgNumber = orgObject.getString("number");

        List<Long> userIds = getApproveUserId(taskName,formOrgNumber);

        // Every listed node, 办事处主任 included, must yield at least one id here.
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
        // Rows are kept only when status and enable match the enum keys and the office number
        // equals the bill's. More than one kept row gives more than one id.
        QFilter queryFilter = new QFilter("status","=",StatusEnum.C.getKey()).and("enable","=",EnableEnum.A.getKey())
                .and("yrpg_office.number","=",orgNumber);
        DynamicObjectCollection approveDynamicCollection = QueryServiceHelper.query(FORM_NAME,"number,name," +
                        "yrpg_office_manager,yrpg_bus_manager,yrpg_com_manager",
                queryFilter.toArray());

        List<Long> userIds = new ArrayList<>();
        if (approveDynamicCollection == null){
            return userIds;
        }
        approveDynamicCollection.forEach(approveObject->{
            Long userId = null;
            // Example: at 省公司经理, rows holding yrpg_com_manager 7 and 9 give the list [7, 9] in
            // query order.
            switch (taskName){
                case "办事处主任":
                    userId = approveObject.getLong("yrpg_office_manager");
                    break;
                case "商务经理":
                    userId = approveObject.getLong("yrpg_bus_manager");
                    break;
                case "省公司经理":
                    userId = approveObject.getLong("yrpg_com_manager");
                    break;
            }
            if (userId != null && userId != 0L){
                userIds.add(userId);
            }
        });
        return userIds;
    }
}
