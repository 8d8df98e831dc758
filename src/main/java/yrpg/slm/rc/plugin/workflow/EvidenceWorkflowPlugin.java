/*
 * Resolves the 驻外会计 and 集团会计 approvers for a workflow on a yrpg_evidence bill. The bill only
 * carries a bill number in yrpg_textfield, and calcUserIds uses it to load the rm_rcd_settle_ask
 * bill. It reads that bill's rm_sale_org and yrpg_sales_team numbers. getApproveUserId matches
 * both against yrpg_evidence_approve matrix rows and takes the column for the current node.
 * Unlisted nodes return an empty list. A listed node throws KDBizException when the settle bill or
 * an approver is missing.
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

//凭证审批单流程引擎
public class EvidenceWorkflowPlugin implements IWorkflowPlugin {
    private static final String FORM_NAME = "yrpg_evidence_approve";//表单标识

    private static final String PROCESS_FROM_NAME = "yrpg_evidence";//流程发起

    /**
     * Each name here has a matching case in getApproveUserId that picks the column to read.
     */
    private static final Set<String> TASK_NAME_SET;

    static {
        TASK_NAME_SET = new HashSet<>();
        TASK_NAME_SET.add("驻外会计");
        TASK_NAME_SET.add("集团会计");
    }
    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        final String businessKey = execution.getBusinessKey();
        String taskName = String.valueOf(execution.getCurrentTask().getName());
        if(!TASK_NAME_SET.contains(taskName)){
            return new ArrayList<>();
        }
        //凭证单
        DynamicObject formDynamicObject = BusinessDataServiceHelper.loadSingle(businessKey, PROCESS_FROM_NAME);

        // This text field links the voucher to its settle-ask bill. Its value is matched exactly
        // against billno.
        String billNo = formDynamicObject.getString("yrpg_textfield");

        //根据单据编号  查询 返利兑付申请单
        QFilter filter = new QFilter("billno", "=", billNo);
        // A null result is reported as an error naming the bill number that was searched.
        DynamicObject billDynamicObject = BusinessDataServiceHelper.loadSingle("rm_rcd_settle_ask", filter.toArray());
        if(billDynamicObject == null){
            throw new KDBizException("根据单据编号："+billNo+"查询返利兑付申请单数据为空");
        }

        //销售组织
        DynamicObject orgObject = billDynamicObject.getDynamicObject("rm_sale_org");
        // Both the org and the sales team must be set on the settle bill, since their numbers are
        // read directly. Together the two numbers select the matrix rows.
        String formOrgNumber = orgObject.getString("number");
        //销售团队
        DynamicObject saleTeamObject =  billDynamicObject.getDynamicObject("yrpg_sales_team");
        String saleTeamNumber = saleTeamObject.getString("number");

        List<Long> userIds = getApproveUserId(taskName,formOrgNumber,saleTeamNumber);
        if(userIds == null || userIds.isEmpty()){
            // The message names only the office code, although the sales team also filters the
            // matrix.
            throw new KDBizException("节点："+taskName+"，办事处编码："+formOrgNumber+"未设置对应的审批人");
        }
        return userIds;
    }
    /**
     * 根据审批节点查询审批单据的审批人员
     * @param taskName 节点名称
     * @param orgNumber 办事处编码
     * @param saleTeamNumber 销售团队编码
     * @return 审批人ID列表
     */
    private List<Long> getApproveUserId(String taskName, String orgNumber, String saleTeamNumber){
        //根据审批矩阵中 销售组织、销售团队 动态的找到 驻外会计、集团会计
        QFilter queryFilter = new QFilter("status","=",StatusEnum.C.getKey())
                .and("enable","=",EnableEnum.A.getKey())
                .and("yrpg_office.number","=",orgNumber)
                .and("yrpg_sale_team.number","=",saleTeamNumber);

        //查询对应的审批单数据
        DynamicObjectCollection approveDynamicCollection = QueryServiceHelper.query(FORM_NAME,"number,name,yrpg_zw_accounting,yrpg_jt_accounting",queryFilter.toArray());

        List<Long> userIds = new ArrayList<>();
        if (approveDynamicCollection == null){
            return userIds;
        }
        approveDynamicCollection.forEach(approveObject->{
            Long userId = null;
            // Example: at node 集团会计 a matching row's yrpg_jt_accounting id is taken and
            // yrpg_zw_accounting is ignored. A name without a case leaves userId null, and that
            // row is skipped.
            switch (taskName){
                case "驻外会计":
                    userId = approveObject.getLong("yrpg_zw_accounting");
                    break;
                case "集团会计":
                    userId = approveObject.getLong("yrpg_jt_accounting");
                    break;
            }
            if (userId != null && userId != 0L){
                userIds.add(userId);
            }
        });
        return userIds;
    }
}
