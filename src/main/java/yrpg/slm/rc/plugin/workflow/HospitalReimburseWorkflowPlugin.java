/*
 * Chooses approvers for five nodes of a workflow on rm_rcd_settle_ask bills. calcUserIds loads the
 * bill and takes its rm_sale_org number as the office code. getApproveUserId reads the matching
 * yrpg_hos_reimburse matrix rows and maps each node name to one person column. An unlisted node
 * gets an empty list. Every listed node except 办事处主任 must resolve at least one id, or a
 * KDBizException is thrown.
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

//返利兑付申请单审批流程，根据审批矩阵中的人员字段动态确定各节点审批人
public class HospitalReimburseWorkflowPlugin implements IWorkflowPlugin {

    /**
     * Matrix form that holds one person column per node for each office.
     */
    private static final String FORM_NAME = "yrpg_hos_reimburse";//表单标识

    private static final String PROCESS_FROM_NAME = "rm_rcd_settle_ask";//流程发起
    /**
     * Five node names. Adding a node needs an entry here plus a switch case and a selected column
     * in getApproveUserId.
     */
    private static final Set<String> TASK_NAME_SET;

    static {
        TASK_NAME_SET = new HashSet<>();

        TASK_NAME_SET.add("办事处主任");
        TASK_NAME_SET.add("商务经理");
        TASK_NAME_SET.add("省公司经理");
        TASK_NAME_SET.add("结算会计");
        TASK_NAME_SET.add("复合会计");
    }
    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        final String businessKey = execution.getBusinessKey();
        String taskName = String.valueOf(execution.getCurrentTask().getName());
        if(!TASK_NAME_SET.contains(taskName)){
            return new ArrayList<>();
        }
        //返利兑付申请单
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessKey,PROCESS_FROM_NAME);

        // The office must be set on the bill, since its number is read straight away and used as
        // the matrix key.
        DynamicObject orgObject = bill.getDynamicObject("rm_sale_org"); //办事处
        String formOrgNumber = orgObject.getString("number");

        List<Long> userIds = getApproveUserId(taskName,formOrgNumber);
        // Only 办事处主任 skips the empty check. For that node an empty list goes back to the engine
        // instead of an exception.
        if(!"办事处主任".equals(taskName)){
            if(userIds == null || userIds.isEmpty()){
                throw new KDBizException("节点："+taskName+"，办事处编码："+formOrgNumber+"未设置对应的审批人");
            }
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
        QFilter queryFilter = new QFilter("status","=",StatusEnum.C.getKey()).and("enable","=",EnableEnum.A.getKey())
                .and("yrpg_office.number","=",orgNumber);
        // The columns read in the switch below come only from this select list, so each of them
        // must be listed here.
        DynamicObjectCollection approveDynamicCollection = QueryServiceHelper.query(FORM_NAME,"number,name," +
                        "yrpg_office_manager,yrpg_bus_manager,yrpg_com_manager," +
                        "yrpg_js_accounting,yrpg_fh_accounting",
                queryFilter.toArray());

        List<Long> userIds = new ArrayList<>();
        if (approveDynamicCollection == null){
            return userIds;
        }
        approveDynamicCollection.forEach(approveObject->{
            Long userId = null;
            // Example: for 结算会计, two matching rows holding yrpg_js_accounting ids 101 and 0 give
            // the list [101].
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
                case "结算会计":
                    userId = approveObject.getLong("yrpg_js_accounting");
                    break;
                case "复合会计":
                    userId = approveObject.getLong("yrpg_fh_accounting");
                    break;
            }
            // Null and zero ids are dropped, so a row with no person set for the node adds
            // nothing.
            if (userId != null && userId != 0L){
                userIds.add(userId);
            }
        });
        return userIds;
    }
}
