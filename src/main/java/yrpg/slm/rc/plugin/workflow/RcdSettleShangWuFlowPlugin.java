/*
 * Resolves approvers from JDE data. calcUserIds loads the bill of the current process entity and
 * sends the primary key of its yrpg_main_body to the query_fe40012 integration through
 * CallIntegService. It pads each returned bhan81 code to eight digits and looks up bos_user
 * records with those numbers whose status equals StatusEnum.C's key. Empty integration results
 * raise KDBizException. Otherwise the matched user ids are returned, and that list may be empty.
 */
package yrpg.slm.rc.plugin.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;
import yrpg.slm.rc.webapi.CallIntegService;

public class RcdSettleShangWuFlowPlugin  implements IWorkflowPlugin {

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        IWorkflowPlugin.super.calcUserIds(execution);

        List<Long> calcUserIds= new ArrayList();

        String pkId=execution.getBusinessKey();
        String entityNumber=execution.getEntityNumber();

        // The entity number comes from the execution, so this plugin loads whichever form started
        // the process.
        DynamicObject entity=BusinessDataServiceHelper.loadSingle(pkId,entityNumber);
        List<Object> cusIds=new ArrayList<Object>();
        cusIds.add(entity.getDynamicObject("yrpg_main_body").getPkValue());
        // The response is read as a map whose "output" entry holds a "result" list of row maps.
        Map<String,Object> results= (Map<String, Object>) CallIntegService.callIntegrated("query_fe40012", cusIds);


        Map output= (LinkedHashMap)results.get("output");

        List<Map> fe40012s=(List<Map>) output.get("result");


        if(fe40012s!=null && fe40012s.size()>0){
            List<String> jdeUserId=new ArrayList<String>();
            for(Map fe40012 : fe40012s){
                //8位的数据，不足的在左方补0
                String userNumber=String.format("%08d",Integer.parseInt(fe40012.get("bhan81").toString()));
                // Duplicate padded numbers are dropped before the in filter is built.
                if(!jdeUserId.contains(userNumber)){
                    jdeUserId.add(userNumber);
                }
            }

            QFilter numberFilter=new QFilter("number","in",jdeUserId);
            QFilter userStatusFilter=new QFilter("status","=",StatusEnum.C.getKey());
            // Users with unmatched numbers or another status are left out. The list can therefore
            // be empty without an error.
            DynamicObject[] users=BusinessDataServiceHelper.load("bos_user","id,number,name",new QFilter[] {numberFilter,userStatusFilter});

            for(DynamicObject user : users) {
                calcUserIds.add((Long)user.getPkValue());
            }

            return calcUserIds;
        }
        throw new KDBizException("JDE中不存在当前审批单据中兑付对象对应的商务员！");

    }

}
