/*
 * Performs the same approver lookup against yrpg_settle_ask_lingshou, loading only yrpg_quyu and
 * yrpg_jituan besides the org, so flag should name one of those. Rows are filtered by the bill's
 * rm_sale_org, status C and enable A; an empty org matches rows with no org. Each match adds the
 * user in the flag column, or null if that column is empty.
 */
package yrpg.slm.rc.plugin.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.sdk.plugin.Plugin;

import yrpg.gmscm.rc.rcd.enumerate.EnableEnum;
import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;

public class SettleAskLingShouPlugin implements Plugin, IWorkflowPlugin {
    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        IWorkflowPlugin.super.calcUserIds(execution);
        List<Long> calcUserIds = new ArrayList<>();
        Map params = execution.getCurrentWFPluginParams();
        String flag=params.get("flag").toString();
        String pkId = execution.getBusinessKey();
        String entityNumber = execution.getEntityNumber();
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
        QFilter orgFilter=entity.getDynamicObject("rm_sale_org")==null? QFilter.isNull("yrpg_sale_org") :new QFilter("yrpg_sale_org.id","=",entity.getDynamicObject("rm_sale_org").getPkValue());
        QFilter statusFilter=new QFilter("status","=",StatusEnum.C.getKey());
        QFilter enableFilter=new QFilter("enable","=",EnableEnum.A.getKey());
        DynamicObject[] lingshouList = BusinessDataServiceHelper.load("yrpg_settle_ask_lingshou","yrpg_sale_org," +
                "yrpg_quyu," +
                "yrpg_jituan",new QFilter[]{orgFilter,statusFilter,enableFilter});
        // With no matching row, the empty list is returned without an error, unlike the jiceng
        // matrix.
        if(lingshouList.length>0){
            for (DynamicObject lingshou : lingshouList) {
                calcUserIds.add(lingshou.getDynamicObject(flag)==null?null:(Long) lingshou.getDynamicObject(flag).getPkValue());
            }
        }

        return calcUserIds;
    }
}
