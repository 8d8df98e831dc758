/*
 * Turns adjustment bills of bill type 0801 with the red-punch pay type into invoice change records
 * before the bill's operation transaction runs, then hands the new records' numbers to an
 * integration call. For each such bill, each row of its yrpg_entryentity becomes one
 * yrpg_change_invo_record. That record holds three entry rows built from the row: an unchanged
 * copy, a negated copy and a row carrying the last offset price and amount. All records from all
 * bills in the operation are saved in one batch. A failed save throws, and only a successful save
 * leads to the reload and the integration call.
 */
package yrpg.slm.rc.plugin.operate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.gmscm.rc.rcd.enumerate.PayTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;
import yrpg.slm.rc.webapi.CallIntegService;

public class RcdSettleChangeInvoiceinfoOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields read below must be listed here or they are not loaded on the data entities.
        e.getFieldKeys().add("yrpg_entryentity");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("rm_ticket_business");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("rm_bill_type");
        e.getFieldKeys().add("rm_rc_pay_type");
        e.getFieldKeys().add("yrpg_main_body");
        e.getFieldKeys().add("rm_account_org");
    }
    /**
     * Runs before the operation's transaction, so the change records are saved, and a save failure
     * is thrown, before the bill operation itself goes ahead.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Collects records from every qualifying bill so that they are saved in one call after the
        // loop.
        List<DynamicObject> changeBillList = new ArrayList<>();
        for(DynamicObject bill : e.getDataEntities()){
            String bill_type = bill.getDynamicObject("rm_bill_type").getString("number");
            String pay_type = bill.getDynamicObject("rm_rc_pay_type").getString("number");
            // Only bills whose type number is 0801 and whose pay type number equals the red-punch
            // key are converted; all other bills pass through with nothing created.
            if("0801".equals(bill_type) && PayTypeEnum.RedPunch.getKey().equals(pay_type)){
                //调价单
                DynamicObjectCollection invoiceinfoList = bill.getDynamicObjectCollection("yrpg_entryentity");
                for(DynamicObject invoiceinfo : invoiceinfoList){
                    // One change record is created per invoice row, so a bill with three rows
                    // yields three records, each with three entry rows.
                    DynamicObject changeBill = BusinessDataServiceHelper.newDynamicObject("yrpg_change_invo_record");
                    // Header values: the creator is the current user and the status comes from
                    // StatusEnum.C. The settlement number, business body, accounting org and
                    // today's date come from the bill, and the invoice number comes from the row.
                    changeBill.set("creator", UserServiceHelper.getCurrentUserId());
                    changeBill.set("billstatus", StatusEnum.C.getKey());
                    changeBill.set("yrpg_settle_no", bill.getString("billno"));
                    changeBill.set("yrpg_business", bill.getDynamicObject("yrpg_main_body"));
                    changeBill.set("yrpg_invoice_no", invoiceinfo.getString("yrpg_invoice_num"));
                    changeBill.set("yrpg_date", new Date());
                    changeBill.set("yrpg_rm_account_org", bill.getDynamicObject("rm_account_org"));

                    DynamicObjectCollection invoiceList = changeBill.getDynamicObjectCollection("yrpg_entryentity");
                    //插入退回记录
                    DynamicObject returnRow = invoiceList.addNew();
                    returnRow.set("yrpg_invoice_num", invoiceinfo.getString("yrpg_invoice_num"));
                    returnRow.set("yrpg_invo_date", invoiceinfo.getDate("yrpg_invoice_date"));
                    // Change type 1 copies the row as it stands: same amount, with the price
                    // scaled by the conversion ratio.
                    returnRow.set("yrpg_change_type", "1");
                    returnRow.set("yrpg_customer", invoiceinfo.getDynamicObject("yrpg_customer"));
                    returnRow.set("yrpg_material", invoiceinfo.getDynamicObject("yrpg_material"));
                    // The quantity is divided by the conversion ratio and rounded half-up to 2
                    // places, e.g. 100 / 3 = 33.33. A zero or empty ratio throws ArithmeticException.
                    returnRow.set("yrpg_qty", invoiceinfo.getBigDecimal("yrpg_qty").divide(invoiceinfo.getBigDecimal("yrpg_conversion_ratio"), 2, RoundingMode.HALF_UP));
                    // Price is multiplied by the ratio while quantity is divided by it, e.g. price
                    // 10 and ratio 3 give 30; the amount is copied unscaled.
                    returnRow.set("yrpg_price", invoiceinfo.getBigDecimal("yrpg_price").multiply(invoiceinfo.getBigDecimal("yrpg_conversion_ratio")));
                    returnRow.set("yrpg_invoice_amount", invoiceinfo.getBigDecimal("yrpg_invoice_amount"));
                    // The source fields link back to the bill and to this invoice row by number
                    // and primary key, and the code fields link to the row's own source bill; the
                    // same block repeats in all three rows.
                    returnRow.set("yrpg_sourceno", bill.getString("billno"));
                    returnRow.set("yrpg_sourceid", bill.getPkValue());
                    returnRow.set("yrpg_source_rowid", invoiceinfo.getPkValue());
                    returnRow.set("yrpg_code_billno", invoiceinfo.getString("yrpg_sourcebillno"));
                    returnRow.set("yrpg_code_billid", invoiceinfo.getLong("yrpg_sourcebillid"));
                    returnRow.set("yrpg_orderrownum", invoiceinfo.getString("yrpg_orderrownum"));
                    returnRow.set("yrpg_ordercompany", invoiceinfo.getString("yrpg_ordercompany"));
                    returnRow.set("yrpg_ordertype", invoiceinfo.getString("yrpg_ordertype"));
                    returnRow.set("yrpg_ordernumber", invoiceinfo.getString("yrpg_ordernumber"));
                    returnRow.set("yrpg_info_table_tax", invoiceinfo.getBigDecimal("yrpg_info_table_tax"));
                    returnRow.set("yrpg_info_table_amount", invoiceinfo.getBigDecimal("yrpg_info_table_amount"));
                    returnRow.set("yrpg_rt_info_table", invoiceinfo.getString("yrpg_rt_info_table_l"));

                    //插入原调价记录
                    DynamicObject reversalRow = invoiceList.addNew();
                    reversalRow.set("yrpg_invoice_num", invoiceinfo.getString("yrpg_invoice_num"));
                    reversalRow.set("yrpg_invo_date", invoiceinfo.getDate("yrpg_invoice_date"));
                    // Change type 2 mirrors type 1 with price and amount negated, so rows 1 and 2
                    // together net to zero.
                    reversalRow.set("yrpg_change_type", "2");
                    reversalRow.set("yrpg_customer", invoiceinfo.getDynamicObject("yrpg_customer"));
                    reversalRow.set("yrpg_material", invoiceinfo.getDynamicObject("yrpg_material"));
                    reversalRow.set("yrpg_qty", invoiceinfo.getBigDecimal("yrpg_qty").divide(invoiceinfo.getBigDecimal("yrpg_conversion_ratio"), 2, RoundingMode.HALF_UP));
                    //红冲，传负数
                    reversalRow.set("yrpg_price", invoiceinfo.getBigDecimal("yrpg_price").multiply(new BigDecimal(-1)).multiply(invoiceinfo.getBigDecimal("yrpg_conversion_ratio")));
                    // An amount of 500 becomes -500, just as price 10 with ratio 3 becomes -30
                    // above.
                    reversalRow.set("yrpg_invoice_amount", invoiceinfo.getBigDecimal("yrpg_invoice_amount").multiply(new BigDecimal(-1)));
                    reversalRow.set("yrpg_sourceno", bill.getString("billno"));
                    reversalRow.set("yrpg_sourceid", bill.getPkValue());
                    reversalRow.set("yrpg_source_rowid", invoiceinfo.getPkValue());
                    reversalRow.set("yrpg_code_billno", invoiceinfo.getString("yrpg_sourcebillno"));
                    reversalRow.set("yrpg_code_billid", invoiceinfo.getLong("yrpg_sourcebillid"));
                    reversalRow.set("yrpg_orderrownum", invoiceinfo.getString("yrpg_orderrownum"));
                    reversalRow.set("yrpg_ordercompany", invoiceinfo.getString("yrpg_ordercompany"));
                    reversalRow.set("yrpg_ordertype", invoiceinfo.getString("yrpg_ordertype"));
                    reversalRow.set("yrpg_ordernumber", invoiceinfo.getString("yrpg_ordernumber"));
                    reversalRow.set("yrpg_info_table_tax", invoiceinfo.getBigDecimal("yrpg_info_table_tax"));
                    reversalRow.set("yrpg_info_table_amount", invoiceinfo.getBigDecimal("yrpg_info_table_amount"));
                    reversalRow.set("yrpg_rt_info_table", invoiceinfo.getString("yrpg_rt_info_table_l"));

                    //插入新调价记录
                    DynamicObject newPriceRow = invoiceList.addNew();
                    newPriceRow.set("yrpg_invoice_num", invoiceinfo.getString("yrpg_invoice_num"));
                    newPriceRow.set("yrpg_invo_date", invoiceinfo.getDate("yrpg_invoice_date"));
                    // Change type 3 takes its price from yrpg_last_offset_price and its amount
                    // from yrpg_last_amount instead of the row's current values; quantity and all
                    // other fields match rows 1 and 2.
                    newPriceRow.set("yrpg_change_type", "3");
                    newPriceRow.set("yrpg_customer", invoiceinfo.getDynamicObject("yrpg_customer"));
                    newPriceRow.set("yrpg_material", invoiceinfo.getDynamicObject("yrpg_material"));
                    newPriceRow.set("yrpg_qty", invoiceinfo.getBigDecimal("yrpg_qty").divide(invoiceinfo.getBigDecimal("yrpg_conversion_ratio"), 2, RoundingMode.HALF_UP));
                    newPriceRow.set("yrpg_price", invoiceinfo.getBigDecimal("yrpg_last_offset_price").multiply(invoiceinfo.getBigDecimal("yrpg_conversion_ratio")));
                    newPriceRow.set("yrpg_invoice_amount", invoiceinfo.getBigDecimal("yrpg_last_amount"));
                    newPriceRow.set("yrpg_sourceno", bill.getString("billno"));
                    newPriceRow.set("yrpg_sourceid", bill.getPkValue());
                    newPriceRow.set("yrpg_source_rowid", invoiceinfo.getPkValue());
                    newPriceRow.set("yrpg_code_billno", invoiceinfo.getString("yrpg_sourcebillno"));
                    newPriceRow.set("yrpg_code_billid", invoiceinfo.getLong("yrpg_sourcebillid"));
                    newPriceRow.set("yrpg_orderrownum", invoiceinfo.getString("yrpg_orderrownum"));
                    newPriceRow.set("yrpg_ordercompany", invoiceinfo.getString("yrpg_ordercompany"));
                    newPriceRow.set("yrpg_ordertype", invoiceinfo.getString("yrpg_ordertype"));
                    newPriceRow.set("yrpg_ordernumber", invoiceinfo.getString("yrpg_ordernumber"));
                    newPriceRow.set("yrpg_info_table_tax", invoiceinfo.getBigDecimal("yrpg_info_table_tax"));
                    newPriceRow.set("yrpg_info_table_amount", invoiceinfo.getBigDecimal("yrpg_info_table_amount"));
                    newPriceRow.set("yrpg_rt_info_table", invoiceinfo.getString("yrpg_rt_info_table_l"));

                    // Added only once all three rows are built, whichever bill it came from.
                    changeBillList.add(changeBill);
                }
            }
        }
        // Nothing is saved or pushed when no bill qualified or the qualifying bills had no invoice
        // rows.
        if(changeBillList.size()>0) {
            OperationResult result = SaveServiceHelper.saveOperate("yrpg_change_invo_record", changeBillList.toArray(new DynamicObject[0]), OperateOption.create());
            // A record that fails to save stops the bill operation with the save's message.
            if (!result.isSuccess()) {
                throw new KDBizException("保存失败：" + result.getMessage());
            }
            // The records are reloaded by the saved primary keys because this code never sets
            // their bill numbers, so the numbers are read back after saving. The type is taken
            // from the first unsaved record, which the size check guarantees exists.
            List<Object> pkIds = result.getSuccessPkIds();
            DynamicObject[] savedRecords = BusinessDataServiceHelper.load(pkIds.toArray(), changeBillList.get(0).getDynamicObjectType());
            List<Object> billNos = new ArrayList<>();
            for(DynamicObject savedRecord : savedRecords){
                billNos.add(savedRecord.getString("billno"));
            }
            // The integration call receives a list with a single element, the whole list of record
            // numbers, under the service key shown.
            List<Object> billNoList = new ArrayList<>();
            billNoList.add(billNos);
            CallIntegService.callIntegrated("slm_rc_530_JDE_RedBillDataPush", billNoList);
        }
    }
}
