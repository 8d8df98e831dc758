/*
 * Handles submit-and-audit of a rebate application bill and records each applied amount against
 * rebate calculation results. For each bill in the operation, afterExecuteOperationTransaction
 * picks one of two paths by the rm_if_artificial flag. In the manual path, artificial builds and
 * saves a new rm_rcd_rc_result bill with business rows and application records, then saves the
 * application bill with back-links to it. In the other path, unArtificial looks up the existing
 * result rows that the application's entries point to and batch-inserts application records for
 * them with direct SQL. Each path runs in its own transaction handle and reports any failure as
 * the same RMBizException.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;
import cn.romens.cloud.xfactory.exception.RMBizException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.gmscm.rc.rcd.core.DBRoute;
import yrpg.gmscm.rc.rcd.core.orm.IdGenerator;
import yrpg.gmscm.rc.rcd.core.orm.KDIdGenerator;
import yrpg.gmscm.rc.rcd.enumerate.ApplyStatusEnum;
import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

/**
 * 返利申请单提交并审核：人为申请时生成返利计算结果单，否则写入返利计算结果的申请记录
 */
public class RcApplySubmitAndAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Bills are processed one at a time, each with its own transaction handle; an exception
        // from one bill ends the loop, so the bills after it are not handled.
        for (DynamicObject billDynamic : dynamicObjects) {
            if (billDynamic.getBoolean("rm_if_artificial")) {
                artificial(billDynamic);
            } else {
                unArtificial(billDynamic);
            }
        }
    }

    /**
     * Shared by both paths to create bill ids, entry ids and record entry ids before anything is
     * saved, so rows can be linked to each other ahead of persistence.
     */
    IdGenerator idGenerator = new KDIdGenerator();

    private void unArtificial(final DynamicObject dataEntityData) {
        TXHandle tx = TX.required();
        try {
            DynamicObjectCollection detailEntity = dataEntityData.getDynamicObjectCollection("entryentity");
            // Sets remove duplicate ids before they go into the IN filters.
            Set<Long> srcBillIdSet = new HashSet<>();
            Set<Long> srcBillRowIdSet = new HashSet<>();
            for (DynamicObject dynamicObject : detailEntity) {
                srcBillIdSet.add(dynamicObject.getLong("rm_src_billid"));
                srcBillRowIdSet.add(dynamicObject.getLong("rm_src_bill_rowid"));
            }
            // Both conditions must hold, so a result row matches only if its header id and its
            // rm_rcd_rc_result_biz entry id both appear among the application entries.
            QFilter qFilterBusiness = new QFilter("id", "in", srcBillIdSet).and("rm_rcd_rc_result_biz.id", "in", srcBillRowIdSet);
            String queryBusiness = GetFieldsHelper.getSpecifyEntry("rm_rcd_rc_result", "rm_rcd_rc_result_biz");
            DataSet dataBusiness = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", "id," + queryBusiness, qFilterBusiness.toArray(), null);
            // Keyed by business entry id, so each application row can find its result bill id and
            // core-bill fields by its rm_src_bill_rowid alone.
            Map<Long, Map<String, Object>> coreFieldsMap = new HashMap<>();
            try {
                for (Row row : dataBusiness) {
                    Map<String, Object> map = new HashMap<>();
                    Long entityId = row.getLong("rm_rcd_rc_result_biz.id");
                    map.put("coreBillNo", row.getString("rm_bus_core_bill_no"));
                    map.put("coreBillid", row.getLong("rm_bus_core_billid"));
                    map.put("coreBillRowid", row.getLong("rm_bus_core_bill_rowid"));
                    map.put("id", row.getLong("id"));
                    coreFieldsMap.put(entityId, map);
                }
            } finally {
                dataBusiness.close();
            }
            List<Object[]> upDataResult = new ArrayList<>();
            for (DynamicObject row : detailEntity) {
                Long srcBillRowId = row.getLong("rm_src_bill_rowid");
                Map<String, Object> map = coreFieldsMap.get(srcBillRowId);
                // Application rows whose source row id matched no result row get no record and are
                // skipped without error.
                if (map != null){
                    List<Object> newLog = new ArrayList<>();
                    // Values are added in exactly the column order of the INSERT below; moving or
                    // dropping one shifts every later value into the wrong column.
                    newLog.add(idGenerator.nextId());                       //申请记录entryid
                    newLog.add(map.get("id"));                                    //返利结果单id
                    newLog.add(srcBillRowId);                                   //业务明细id
                    newLog.add(row.getBigDecimal("rm_the_apply_rc"));             //本次申请金额
                    // frm_audit_status B: the bill is audited in this operation, as on the manual path.
                    newLog.add(ApplyStatusEnum.Audit.getKey());                 //状态
                    newLog.add(new Date());                                     //申请日期
                    newLog.add(RequestContext.get().getCurrUserId());      //申请人
                    newLog.add(map.get("coreBillNo"));                                   //核心单据号
                    newLog.add(map.get("coreBillid"));                                   //核心单据id
                    newLog.add(map.get("coreBillRowid"));                                //核心单据rowid
                    newLog.add(dataEntityData.get("billno"));                    //来源单据号
                    newLog.add(dataEntityData.get("id"));                    //来源单据id
                    newLog.add(row.get("id"));                       //来源单据rowid
                    // Same type code that the manual path writes to rm_type, marking the record as
                    // an application.
                    newLog.add("A");
                    // If either referenced base object is empty, getPkValue fails inside the try,
                    // and the whole bill's batch is rolled back.
                    newLog.add(dataEntityData.getDynamicObject("rm_rc_pay_type").getPkValue());
                    newLog.add(dataEntityData.getDynamicObject("rm_bill_type").getPkValue());
                    upDataResult.add(newLog.toArray(new Object[0]));
                }
            }
            // Raw SQL writes only the record table; the result bills themselves are not loaded or
            // saved here.
            DB.executeBatch(DBRoute.rcDbRoute(),
                    "INSERT INTO rm_rcd_rc_result_record (fentryid,fid,frm_business_list,frm_the_apply_rc,frm_audit_status,frm_apply_date,frm_applicant,frm_core_bill_no,frm_apply_core_billid,frm_apply_core_bill_rowid,frm_src_bill_no,frm_src_billid,frm_src_bill_rowid,frm_type,frm_apply_pay_type,frm_apply_bill_type) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", upDataResult);
            tx.commit();
        } catch (Exception e) {
            tx.markRollback();
            // Every exception, including SQL and lookup failures, is replaced by this one message
            // after the rollback is marked.
            throw new RMBizException("下游返利申请审核程序异常，请联系运维人员！");
        } finally {
            tx.close();
        }
    }

    private void artificial(DynamicObject rmRcdSettleAsk) {
        TXHandle tx = TX.required();
        try {
            //1.生成返利计算结果单数据包
            DynamicObject rmRcdCalcResult = BusinessDataServiceHelper.newDynamicObject("rm_rcd_rc_result");
            // The id is assigned up front so the application entries can store it as their source
            // bill id before the result bill is saved.
            Long billId = idGenerator.nextId();
            String billNo = GetFieldsHelper.getBillNo(rmRcdCalcResult);
            rmRcdCalcResult.set("org", rmRcdSettleAsk.get("rm_account_org"));    //核算组织
            rmRcdCalcResult.set("billno", billNo);    //单据编号
            rmRcdCalcResult.set("id", billId);     //单据内码
            rmRcdCalcResult.set("billstatus", StatusEnum.C.getKey());   //单据状态
            //2.赋值基本信息字段（rm_if_artificial,rm_remarks）
            rmRcdCalcResult.set("rm_if_artificial", rmRcdSettleAsk.get("rm_if_artificial"));  //是否人为产生
            rmRcdCalcResult.set("rm_remarks", rmRcdSettleAsk.get("rm_note"));    //备注
            rmRcdCalcResult.set("yrpg_sales_team", rmRcdSettleAsk.get("yrpg_sales_team"));    //销售团队
            //3.赋值申请主表-单据分录信息
            DynamicObjectCollection rmRcdSettleAskEntity = rmRcdSettleAsk.getDynamicObjectCollection("entryentity");
            for (DynamicObject rmRcdSettleAskEntityRow : rmRcdSettleAskEntity) {
                Long entryId = idGenerator.nextId();
                // Each application entry is pointed back at the new result bill and its matching
                // business row; these changes only persist because the application bill is saved
                // below.
                rmRcdSettleAskEntityRow.set("rm_src_bill_rowid", entryId); //来源单据分录id
                rmRcdSettleAskEntityRow.set("rm_src_bill_no", billNo); //来源单据编号
                rmRcdSettleAskEntityRow.set("rm_src_billid", billId); //来源单据号id
                //赋值返利计算结果-业务明细（rm_rcd_rc_result_biz）
                DynamicObject newResultBizRow = rmRcdCalcResult.getDynamicObjectCollection("rm_rcd_rc_result_biz").addNew();
                // The header-level org, pay type and sale org are copied into every business row
                // along with the entry's material, quantity, price and dealer.
                this.mergeBasicInfo(rmRcdSettleAsk, rmRcdSettleAskEntityRow, newResultBizRow);
                newResultBizRow.set("rm_biz_date", rmRcdSettleAsk.get("createtime"));         //下游申请-业务时间
                newResultBizRow.set("rm_calc_date", new Date());         //下游申请-计算时间
                newResultBizRow.set("rm_comment", rmRcdSettleAskEntityRow.getString("rm_comment"));             //备注
                // The business row reuses the same entryId written to the application entry as
                // rm_src_bill_rowid, which ties the two rows one-to-one.
                newResultBizRow.set("id", entryId);                    //分录id
                newResultBizRow.set("rm_rebate_expense", rmRcdSettleAskEntityRow.get("rm_rebate_expense"));  //费用号
                //赋值返利计算结果-申请记录（rm_rcd_rc_result_record）
                DynamicObject newApplyLog = rmRcdCalcResult.getDynamicObjectCollection("rm_rcd_rc_result_record").addNew();
                newApplyLog.set("rm_apply_date", new Date());            //申请时间
                newApplyLog.set("rm_audit_time", new Date());            //审批时间
                newApplyLog.set("rm_the_apply_rc", rmRcdSettleAskEntityRow.get("rm_the_apply_rc"));             //本次申请金额
                newApplyLog.set("rm_audit_status", ApplyStatusEnum.Audit.getKey()); //审批状态-已审批
                newApplyLog.set("rm_type", "A");                     //类型-申请
                newApplyLog.set("rm_applicant", rmRcdSettleAsk.getDynamicObject("creator"));     //申请人
                newApplyLog.set("rm_src_bill_no", rmRcdSettleAsk.getString("billno"));       //来源单据编号
                newApplyLog.set("rm_src_billid", rmRcdSettleAsk.getLong("id"));           //来源单据id
                newApplyLog.set("rm_src_bill_rowid", rmRcdSettleAskEntityRow.getLong("id"));       //来源单据分录id
                // Links this record to the business row created in the same iteration through the
                // shared entryId.
                newApplyLog.set("rm_business_list", entryId);          //业务单
                newApplyLog.set("rm_apply_pay_type", rmRcdSettleAsk.getDynamicObject("rm_rc_pay_type"));          //申请返利类型
                newApplyLog.set("rm_apply_bill_type", rmRcdSettleAsk.getDynamicObject("rm_bill_type"));          //申请单据类型
            }
            // The result bill is saved first and the application bill second; both saves sit in
            // one transaction, so a failure in either rolls back both.
            SaveServiceHelper.save(new DynamicObject[]{rmRcdCalcResult});
            SaveServiceHelper.save(new DynamicObject[]{rmRcdSettleAsk});
            tx.commit();
        } catch (Exception exception) {
            tx.markRollback();
            throw new RMBizException("下游返利申请审核程序异常，请联系运维人员！");
        } finally {
            tx.close();
        }
    }

    /**
     * 合并申请单返利分录基础信息
     */
    private void mergeBasicInfo(DynamicObject rmRcdSettleAsk, DynamicObject rmRcdSettleAskEntityRow, DynamicObject newResultBizRow) {
        // Called once per application entry; the three header fields come from the bill and the
        // rest from the entry row.
        newResultBizRow.set("rm_account_org", rmRcdSettleAsk.get("rm_account_org"));       //核算组织
        newResultBizRow.set("rm_rc_pay_type", rmRcdSettleAsk.get("rm_rc_pay_type"));    //下游返利类型
        newResultBizRow.set("rm_sale_org", rmRcdSettleAsk.get("rm_sale_org"));        //销售组织
        newResultBizRow.set("rm_material", rmRcdSettleAskEntityRow.get("rm_materialid"));        //物料
        newResultBizRow.set("rm_qty", rmRcdSettleAskEntityRow.get("rm_qty"));        //数量
        newResultBizRow.set("rm_unit_price", rmRcdSettleAskEntityRow.get("rm_unit_price"));        //单价
        // The business row's rebate amount is taken from the amount applied for in this request,
        // not from a separate calculation.
        newResultBizRow.set("rm_cope_rc", rmRcdSettleAskEntityRow.get("rm_the_apply_rc"));        //返利金额
        newResultBizRow.set("rm_dealer", rmRcdSettleAskEntityRow.get("rm_dealer"));        //经销商
        // The dealer value is written to both rm_dealer and yrpg_main_body.
        newResultBizRow.set("yrpg_main_body", rmRcdSettleAskEntityRow.get("rm_dealer"));        //经销商
        newResultBizRow.set("rm_customer", rmRcdSettleAskEntityRow.get("rm_customerid"));        //客户
    }

}
