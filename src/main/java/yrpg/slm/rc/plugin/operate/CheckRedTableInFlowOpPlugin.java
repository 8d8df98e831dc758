/*
 * Inside an operation, before its transaction runs, checks the red information table rows of
 * red-punch settlement bills and stops the operation with a message at the first rule broken. The
 * check applies only when the bill type number is 0801 and the pay type equals the
 * PayTypeEnum.RedPunch key. Each row needs a 16 or 20 digit table number and a tax below its
 * amount, and a repeated number must carry the same tax, amount and ordering company. The distinct
 * tables' totals must equal the reversal amount, no other settlement bill may use these numbers,
 * and the bill needs more attachments than yrpg_file_num.
 */
package yrpg.slm.rc.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.gmscm.rc.rcd.enumerate.PayTypeEnum;

public class CheckRedTableInFlowOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Adds every header and entry field that the check reads, so the operation loads them onto the
     * bills it receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("rm_bill_type");
        e.getFieldKeys().add("rm_rc_pay_type");
        e.getFieldKeys().add("yrpg_reversal_amount");
        e.getFieldKeys().add("yrpg_entryentity.yrpg_rt_info_table_l");
        e.getFieldKeys().add("yrpg_entryentity.yrpg_info_table_tax");
        e.getFieldKeys().add("yrpg_entryentity.yrpg_info_table_amount");
        e.getFieldKeys().add("yrpg_entryentity.yrpg_ordercompany");
        e.getFieldKeys().add("yrpg_file_num");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);


        for (DynamicObject bill : e.getDataEntities()) {
            //单据类型
            String billType = bill.getDynamicObject("rm_bill_type").getString("number");
            String payType = bill.getDynamicObject("rm_rc_pay_type").getString("number");
            if ("0801".equals(billType) && PayTypeEnum.RedPunch.getKey().equals(payType)) {
                BigDecimal amount = bill.getBigDecimal("yrpg_reversal_amount");
                BigDecimal redAmount = new BigDecimal(0);
                List<String> tableNumbers = new ArrayList<>();
                Map taxAmountByTable = new HashMap();
                Map companyByTable = new HashMap();
                DynamicObjectCollection redTables = bill.getDynamicObjectCollection("yrpg_entryentity");
                for (DynamicObject redTable : redTables) {
                    String table = redTable.getString("yrpg_rt_info_table_l");
                    if (StringUtils.isNotEmpty(table)) {
                        // The pattern allows an optional leading minus, and the length test counts
                        // the whole string.
                        if (!table.matches("-?\\d+")) {
                            throw new KDBizException("当前红字信息表只能上传16位或20位纯数字，请检查后重新提交！");
                        }
                        if (table.length() != 16 && table.length() != 20) {
                            throw new KDBizException("当前红字信息表只能上传16位或20位纯数字，请检查后重新提交！");
                        }
                        if (redTable.getBigDecimal("yrpg_info_table_tax").compareTo(redTable.getBigDecimal("yrpg_info_table_amount")) >= 0) {
                            throw new KDBizException("当前存在红字信息表税额大于等于金额的情况，请检查后重新提交！");
                        }
                        // Repeats are compared as the text tax,amount built from the BigDecimal
                        // values, so tax 13 and amount 100 give 13,100; scale counts here, so 13.0
                        // differs from 13. Only the first row of a number adds to the total.
                        if (taxAmountByTable.get(table) != null) {
                            if (!taxAmountByTable.get(table).equals(redTable.getBigDecimal("yrpg_info_table_tax") + "," + redTable.getBigDecimal("yrpg_info_table_amount"))) {
                                throw new KDBizException("当前存在相同红字信息表编号下金额和税额不同的情况，请检查后重新提交！");
                            }
                        } else {
                            redAmount = redAmount.add(redTable.getBigDecimal("yrpg_info_table_tax"));
                            redAmount = redAmount.add(redTable.getBigDecimal("yrpg_info_table_amount"));
                        }
                        // A table number already seen must carry the same ordering company.
                        if (companyByTable.get(table) != null) {
                            if (!companyByTable.get(table).toString().equals(redTable.getString("yrpg_ordercompany"))) {
                                throw new KDBizException("一个红字信息表编号只能对应一个定单公司，请检查后重新提交！");
                            }
                        }
                        // A repeated number is added to the list again, and its map entries are
                        // rewritten with the same values the checks just passed.
                        tableNumbers.add(table);
                        taxAmountByTable.put(table, redTable.getBigDecimal("yrpg_info_table_tax") + "," + redTable.getBigDecimal("yrpg_info_table_amount"));
                        companyByTable.put(table, redTable.getString("yrpg_ordercompany"));
                    } else {
                        throw new KDBizException("当前红字信息表必填！");
                    }
                }
                // compareTo ignores scale. Example: table A with tax 13 and amount 100 on two
                // rows, plus table B with 6 and 50, gives 113 + 56 = 169, which must equal the
                // reversal amount.
                if(amount.compareTo(redAmount) != 0){
                    throw new KDBizException("红字信息表金额和税额的总额不等于本次红冲金额，请检查后重新提交！");
                }
                //校验其他单据是否已使用相同的红字信息表
                QFilter redFilter = new QFilter("yrpg_entryentity.yrpg_rt_info_table_l", "in", tableNumbers);
                // The current bill is excluded by its id, so running the operation again on it
                // does not match its own rows.
                QFilter idFilter = new QFilter("id", "!=", bill.getPkValue());
                QFilter[] qFilters = new QFilter[]{redFilter, idFilter};
                DynamicObject[] result = BusinessDataServiceHelper.load("rm_rcd_settle_ask", "billno,yrpg_entryentity.yrpg_rt_info_table_l", qFilters);
                if (result.length > 0) {
                    throw new KDBizException("历史单据中已存在当前上传的红字信息表，请检查后重新提交！");
                }

                //校验是否上传附件
                List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments("rm_rcd_settle_ask", bill.getPkValue().toString(), "attachmentpanel");
                int fileNum = bill.getInt("yrpg_file_num");
                // There must be at least one attachment beyond the stored count: with
                // yrpg_file_num 2, two attachments fail and three pass.
                if (attachmentData.size() <= fileNum) {
                    throw new KDBizException("请上传红字信息表附件，或删除旧的红字信息表附件重新上传！");
                }
            }
        }


    }
}
