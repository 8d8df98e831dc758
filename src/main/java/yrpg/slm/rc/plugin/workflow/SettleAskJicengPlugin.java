/*
 * Resolves workflow approvers from the yrpg_settle_ask_jiceng matrix, where the node's plugin
 * parameter flag names which user column to read. The bill is loaded by business key and entity
 * number. Matrix rows are filtered by the bill's rm_sale_org, status C and enable A. Each matching
 * row contributes one entry, and no match raises an error.
 */
package yrpg.slm.rc.plugin.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.sdk.plugin.Plugin;

import yrpg.gmscm.rc.rcd.enumerate.EnableEnum;
import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;

public class SettleAskJicengPlugin implements Plugin, IWorkflowPlugin {
    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        // The default implementation's result is discarded; the list built below is what gets
        // returned.
        IWorkflowPlugin.super.calcUserIds(execution);
        List<Long> calcUserIds = new ArrayList<>();
        Map params = execution.getCurrentWFPluginParams();
        // flag must name one of the user fields loaded below, such as yrpg_quyu, since that field
        // is read from each matrix row.
        String flag=params.get("flag").toString();
        String pkId = execution.getBusinessKey();
        String entityNumber = execution.getEntityNumber();
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
        // A bill without a sales org matches only matrix rows whose yrpg_sale_org is empty;
        // otherwise rows are matched by that org's id.
        QFilter orgFilter=entity.getDynamicObject("rm_sale_org")==null? QFilter.isNull("yrpg_sale_org") :new QFilter("yrpg_sale_org.id","=",entity.getDynamicObject("rm_sale_org").getPkValue());
        QFilter statusFilter=new QFilter("status","=",StatusEnum.C.getKey());
        QFilter enableFilter=new QFilter("enable","=",EnableEnum.A.getKey());
        DynamicObject[] jicengs = BusinessDataServiceHelper.load("yrpg_settle_ask_jiceng","yrpg_sale_org," +
                "yrpg_jingli," +
                "yrpg_zhuguan," +
                "yrpg_sw_jingli," +
                "yrpg_quyu," +
                "yrpg_jituan",new QFilter[]{orgFilter,statusFilter,enableFilter});
        if(jicengs.length>0){
            for (DynamicObject jiceng : jicengs) {
                // A row with no user in the flag column adds null, so the list keeps one entry per
                // matching row.
                calcUserIds.add(jiceng.getDynamicObject(flag)==null?null:(Long) jiceng.getDynamicObject(flag).getPkValue());
            }
        }else{
            throw new KDBizException("无匹配的审批矩阵！");
        }


        return calcUserIds;
    }
}
