/*
 * Before settlement requests are deleted, collects the source bill numbers of their entries,
 * writes them back to invoice bills with false, and calls the integration flow
 * slm_rc_530_JDE_RedBillDataUpdate with those numbers and 0. Both steps run in
 * beforeExecuteOperationTransaction, ahead of the delete.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;

import yrpg.gmscm.rc.rcd.apply.form.InvoiceBillWriteBack;
import yrpg.gmscm.rc.rcd.apply.integservice.CallIntegService;

public class InvoiceSettleDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<String> settleBillnos = new ArrayList<>();

        for(DynamicObject bill : dynamicObjects){
            settleBillnos.add(bill.getString("billno"));
        }

        List<String> invoiceBillnoList = getInvoiceNum(settleBillnos);
        InvoiceBillWriteBack.writeBackInvoiceBill(invoiceBillnoList,false);

        // The flow gets a two-element input: the whole source bill number list as one element,
        // then the integer 0.
        List<Object> params = new ArrayList<>();
        params.add(invoiceBillnoList);
        params.add(0);

        CallIntegService.callIntegrated("slm_rc_530_JDE_RedBillDataUpdate",params);

    }

    /**
     * Returns one source bill number per entry row of the matching rm_rcd_settle_ask bills, so
     * duplicates stay in the list.
     */
    public List<String> getInvoiceNum(List<String> settleBillnos){

        List<String> invoiceBillnoList = new ArrayList<>();


        QFilter qFilter = new QFilter("billno","in",settleBillnos);

        DataSet dataSet = RMAlgoQuery.queryDataSet("rm_rcd_settle_ask",
                "yrpg_entryentity.yrpg_sourcebillno",qFilter.toArray(),null);

        for (Row row : dataSet){
            invoiceBillnoList.add(row.getString("yrpg_entryentity.yrpg_sourcebillno"));
        }
        dataSet.close();

        return invoiceBillnoList;
    }


}
