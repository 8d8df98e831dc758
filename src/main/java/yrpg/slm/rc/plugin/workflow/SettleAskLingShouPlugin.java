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
        // The default result is discarded; this method builds its own list.
        IWorkflowPlugin.super.calcUserIds(execution);
        List<Long> calcUserIds = new ArrayList<>();
        Map parma = execution.getCurrentWFPluginParams();
        // The node parameter "flag" names the approver field, here yrpg_quyu or yrpg_jituan; a
        // missing key fails here.
        String flag=parma.get("flag").toString();
        String pkId = execution.getBusinessKey();
        String entityNumber = execution.getEntityNumber();
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
        // A bill without a sales org matches matrix rows whose sales org is empty.
        QFilter f1=entity.getDynamicObject("rm_sale_org")==null? QFilter.isNull("yrpg_sale_org") :new QFilter("yrpg_sale_org.id","=",entity.getDynamicObject("rm_sale_org").getPkValue());
        QFilter f2=new QFilter("status","=",StatusEnum.C.getKey());
        QFilter f3=new QFilter("enable","=",EnableEnum.A.getKey());
        DynamicObject[] lingshouList = BusinessDataServiceHelper.load("yrpg_settle_ask_lingshou","yrpg_sale_org," +
                "yrpg_quyu," +
                "yrpg_jituan",new QFilter[]{f1,f2,f3});
        // Unlike the Jiceng plugin, no matching row returns an empty list instead of an error; an
        // empty flag field still adds a null entry.
        if(lingshouList.length>0){
            for (DynamicObject lingsou : lingshouList) {
                calcUserIds.add(lingsou.getDynamicObject(flag)==null?null:(Long) lingsou.getDynamicObject(flag).getPkValue());
            }
        }

        return calcUserIds;
    }
}
