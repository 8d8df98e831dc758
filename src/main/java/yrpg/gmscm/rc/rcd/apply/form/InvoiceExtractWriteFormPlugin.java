/*
 * When the extract operation runs, returns the ticked invoice rows to the parent form and closes
 * this view. With no rows ticked it only shows a warning. Otherwise each ticked row is checked and
 * copied into a map of field values. The list goes back only if every row passed its check and the
 * ticked total does not exceed the amount still to be offset. Each map holds base data as primary
 * keys, plus two derived values: the remaining amount and its unit price.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang.StringUtils;

public class InvoiceExtractWriteFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if(StringUtils.equals("yrpg_invoice_extract", formOperate.getOperateKey())){
            EntryGrid entryGrid = getControl("yrpg_entryentity");
            // getSelectRows gives 0-based entry row indexes, which getDataList passes straight to
            // getValue.
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length == 0){
                this.getView().showTipNotification("未选中发票，请至少勾选1条提取！");
                return;
            }

            //数据获取
            List<Map<String,Object>> list = getDataList(selectRows);
            BigDecimal checkAmount = (BigDecimal) getModel().getValue("yrpg_check_amount");//本次已勾选金额
            BigDecimal rebateWithAmount = (BigDecimal) getModel().getValue("yrpg_rebate_with_amount");//需冲销金额
            // Equal amounts are allowed; only a ticked total strictly above
            // yrpg_rebate_with_amount blocks the return.
            if(checkAmount.compareTo(rebateWithAmount) > 0){
                this.getView().showTipNotification("本次已勾选金额不得超过返利提取金额！！");
            }else {
                // An empty list also keeps the view open. That happens when any selected row fails
                // the amount check.
                if(list.size() > 0){
                    //将关闭前的数据返回
                    this.getView().returnDataToParent(list);
                    this.getView().close();

                }
            }
        }
    }

    /** 获取返回数据
     */
    public List getDataList(int[] totalRows){
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        for(int totalRow : totalRows){
            Map<String,Object> map = new HashMap<>();
            // String fields are converted with toString and base data fields are reduced to their
            // primary keys, so these fields need values on every ticked row.
            String invoiceNum = getModel().getValue("yrpg_invoice_num",totalRow).toString();//发票单号
            DynamicObject customer = (DynamicObject)getModel().getValue("yrpg_customer",totalRow);//客户
            Date invoiceDate = (Date)getModel().getValue("yrpg_invoice_date",totalRow);//发票日期
            DynamicObject entryMaterial = (DynamicObject)getModel().getValue("yrpg_entry_material",totalRow);//物料
            BigDecimal qty = (BigDecimal)getModel().getValue("yrpg_qty",totalRow);//数量
            BigDecimal price = (BigDecimal)getModel().getValue("yrpg_price",totalRow);//综合单价
            BigDecimal invoiceAmount = (BigDecimal)getModel().getValue("yrpg_invoice_amount",totalRow);//发票金额
            BigDecimal canOffsetPrice = (BigDecimal)getModel().getValue("yrpg_can_offset_price",totalRow);//可回收单价
            BigDecimal canOffsetAmount = (BigDecimal)getModel().getValue("yrpg_can_offset_amount",totalRow);//可冲销金额
            BigDecimal offsetAmount = (BigDecimal)getModel().getValue("yrpg_offset_amount",totalRow);//本次冲销金额
            DynamicObject currency = (DynamicObject)getModel().getValue("yrpg_currency",totalRow);//币别
            String sourcebillno = getModel().getValue("yrpg_sourcebillno",totalRow).toString();//来源单号
            String sourcebillid = getModel().getValue("yrpg_sourcebillid",totalRow).toString();//来源单据ID
            DynamicObject saleTeam = (DynamicObject)getModel().getValue("yrpg_sale_team",totalRow);//销售团队
            String ordernumber = getModel().getValue("yrpg_ordernumber",totalRow).toString();//源单单号
            String ordertype = getModel().getValue("yrpg_ordertype",totalRow).toString();//源单类型
            String ordercompany = getModel().getValue("yrpg_ordercompany",totalRow).toString();//源单所属组织
            String orderrownum = getModel().getValue("yrpg_orderrownum",totalRow).toString();//源单行号ID
            String invoiceTypeC = getModel().getValue("yrpg_invoice_type_c",totalRow).toString();//发票类型
            BigDecimal conversionRatio = (BigDecimal)getModel().getValue("yrpg_conversion_ratio",totalRow);//统计层级转换已回收数量
            Date accountingDate = (Date)getModel().getValue("yrpg_accounting_date",totalRow);//记账日期
            DynamicObject provinceComp = (DynamicObject)getModel().getValue("yrpg_org",totalRow);//省区

            // The first row whose offset amount is above its offsettable amount stops the loop and
            // returns an empty list. Rows already built are dropped, so nothing goes back to the
            // parent.
            if(offsetAmount.compareTo(canOffsetAmount) > 0){
                this.getView().showTipNotification("发票号：" + invoiceNum + "，本次红冲金额超过可红冲金额");
                return new ArrayList<Map<String,Object>>();
            }

            map.put("yrpg_invoice_num",invoiceNum);//发票单号
            map.put("yrpg_customer",customer.getPkValue());//客户
            map.put("yrpg_invoice_date",invoiceDate);//发票日期
            map.put("yrpg_material",entryMaterial.getPkValue());//物料
            map.put("yrpg_qty",qty);//数量
            map.put("yrpg_price",price);//综合单价
            // Unit price of the remaining amount, to four decimals, half up. Example: invoice
            // amount 1000, offset 400 and quantity 7 give 600 / 7 = 85.7143. A zero quantity makes
            // divide throw ArithmeticException.
            map.put("yrpg_last_offset_price",invoiceAmount.subtract(offsetAmount).divide(qty,4, RoundingMode.HALF_UP));//本次冲销单价
            map.put("yrpg_can_offset_price",canOffsetPrice);//可冲销单价
            map.put("yrpg_invoice_amount",invoiceAmount);//发票金额
            // The remaining amount is the invoice amount minus this offset, 600 in the example
            // above.
            map.put("yrpg_last_amount",invoiceAmount.subtract(offsetAmount));//本次冲销金额
            map.put("yrpg_can_offset_amount",canOffsetAmount);//可冲销金额
            // The same offset amount is sent under two keys, yrpg_offset_amount and
            // yrpg_rebate_amount.
            map.put("yrpg_offset_amount",offsetAmount);//已冲销金额
            map.put("yrpg_rebate_amount",offsetAmount);//已冲销金额
            map.put("yrpg_currency",currency.getPkValue());//币别
            map.put("yrpg_sourcebillno",sourcebillno);//来源单号
            map.put("yrpg_sourcebillid",sourcebillid);//来源单据ID
            map.put("yrpg_sale_team",saleTeam.getPkValue());//销售团队
            map.put("yrpg_ordernumber",ordernumber);//源单单号
            map.put("yrpg_ordertype",ordertype);//源单类型
            map.put("yrpg_ordercompany",ordercompany);//源单所属组织
            map.put("yrpg_orderrownum",orderrownum);//源单行号ID
            map.put("yrpg_invoice_type_c",invoiceTypeC);//发票类型
            map.put("yrpg_conversion_ratio",conversionRatio);//统计层级转换已回收数量
            map.put("yrpg_accounting_date",accountingDate);//记账日期
            map.put("yrpg_org",provinceComp.getPkValue());//省区

            list.add(map);
        }

        return list;
    }
}
