/*
 * Picks approvers from invoice salesmen. calcUserIds loads the bill of the current process and
 * collects yrpg_invoice_num from each yrpg_entryentity row. It finds yrpg_invoice_account records
 * for those invoices whose billstatus equals StatusEnum.C's key. It then returns the ids of
 * bos_user records whose numbers equal those records' yrpg_salesman_number. A bill with no entry
 * rows, or invoices with no matching records, raises KDBizException.
 */
package yrpg.slm.rc.plugin.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;

public class RcdSettleTaiZhangFlowPlugin  implements IWorkflowPlugin {


    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        IWorkflowPlugin.super.calcUserIds(execution);
        List<Long> calcUserIds= new ArrayList();
        String pkId=execution.getBusinessKey();
        String entityNumber=execution.getEntityNumber();

        DynamicObject entity=BusinessDataServiceHelper.loadSingle(pkId,entityNumber);
        List<String> faPiaoNumber=new ArrayList<String>();
        DynamicObjectCollection faPiaoList=entity.getDynamicObjectCollection("yrpg_entryentity");
        for(DynamicObject faPiao : faPiaoList) {
            // Invoice numbers are added as read, including repeats. The in filter still returns
            // each matching record once.
            faPiaoNumber.add(faPiao.getString("yrpg_invoice_num"));
        }
        // An empty entry collection ends in an exception rather than in an empty approver list.
        if(faPiaoNumber.size()>0){
            QFilter piaoFilter=new QFilter("yrpg_invoice_num","in",faPiaoNumber);
            QFilter statusFilter=new QFilter("billstatus","=",StatusEnum.C.getKey());
            DynamicObject results[]=BusinessDataServiceHelper.load("yrpg_invoice_account","yrpg_invoice_num,yrpg_salesman_number,yrpg_salesman_name",new QFilter[] {piaoFilter,statusFilter});

            // Example: entries for invoices A and B, with only A recorded, give one record, so
            // only A's salesman is looked up.
            if(results.length>0) {
                //业务员编号
                List<String> jdeUserId=new ArrayList<String>();
                for(DynamicObject result : results) {
                    // Salesman numbers are used unpadded, so they must equal the bos_user numbers
                    // exactly as stored.
                    jdeUserId.add(result.getString("yrpg_salesman_number"));
                }
                QFilter numberFilter=new QFilter("number","in",jdeUserId);
                QFilter userStatusFilter=new QFilter("status","=",StatusEnum.C.getKey());
                // Several invoices that share a salesman still give that user once, because users
                // are loaded by number rather than per record.
                DynamicObject[] users=BusinessDataServiceHelper.load("bos_user","id,number,name",new QFilter[] {numberFilter,userStatusFilter});

                for(DynamicObject user : users) {
                    calcUserIds.add((Long)user.getPkValue());
                }
                // If no user matches, an empty list is returned with no exception.
                return calcUserIds;
            }else{
                throw new KDBizException("发票业务清单中不存在当前审批单据中的发票！");

            }


        }else{
            throw new KDBizException("发票不存在！");

        }




    }

}
