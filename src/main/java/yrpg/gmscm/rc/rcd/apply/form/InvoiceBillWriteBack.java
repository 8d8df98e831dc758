/*
 * Loads the invoice accounts whose bill numbers are in the list, sets yrpg_cant_offsetsign on each
 * one to the given value, and saves them all in one save operation call.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoiceBillWriteBack {

    public static void writeBackInvoiceBill(List<String> billnoList,Boolean offsetsign){
        QFilter qFilter = new QFilter("id", "!=", 0);
        // Bill numbers with no matching account are skipped without error, and an empty result
        // still reaches the save call.
        qFilter.and("billno", "in", billnoList);
        DynamicObject[] invoiceAccounts = BusinessDataServiceHelper.load("yrpg_invoice_account", "billno,yrpg_cant_offsetsign", qFilter.toArray(), null);
         for(DynamicObject invoice : invoiceAccounts){
             invoice.set("yrpg_cant_offsetsign",offsetsign);
         }
        SaveServiceHelper.saveOperate("yrpg_invoice_account",invoiceAccounts, OperateOption.create());
    }
}
