/*
 * Handles the audit step of downstream rebate applications (rm_rcd_settle_ask) once the operation
 * transaction has finished, for each successfully audited bill. A bill flagged yrpg_if_botp goes
 * to unArtificial, which inserts audit records by SQL against existing rm_rcd_rc_result entry
 * rows. An artificial bill that is not offset gets a new rm_rcd_rc_result bill, with one business
 * row and one record row per entry, saved together with the application. Every other bill queues
 * an audit-status update for records whose source row id equals its entry ids, run as one batch
 * after the loop. The idGenerator field supplies all new ids for these paths.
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
import kd.bos.entity.plugin.PreparePropertysEventArgs;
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
 * @Description: 下游返利管理申请 审核
 **/

public class RcApplyAuditOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Appends every field of rm_rcd_settle_ask to the loaded field keys, so the operation's data
     * entities carry the whole header and not only the default subset.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //获取相关字段 单据头
        List<String> settleAskFields = GetFieldsHelper.getAllFieldsList("rm_rcd_settle_ask");
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(settleAskFields);
    }

    /**
     * Shared by both creation paths: it gives the new result bill id, the ids of its business rows
     * (reused as the applications' rm_src_bill_rowid), and the fentryid of records inserted by
     * unArtificial.
     */
    IdGenerator idGenerator = new KDIdGenerator();

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only bills that passed the operation are handled; failed ones produce no result bill or
        // audit record.
        List<Object> successPkIds = getOperationResult().getSuccessPkIds();
        // 待更新审核状态的返利审核记录
        List<Object[]> updateAuditAfter = new ArrayList<>();
        for (Object successPkId : successPkIds) {
            // Each bill is reloaded from the database by its id, one query per bill, and the
            // reloaded object is what gets saved later.
            DynamicObject rmRcdSettleAsk = BusinessDataServiceHelper.loadSingle(successPkId,"rm_rcd_settle_ask");
            boolean ifArtificial = rmRcdSettleAsk.getBoolean("rm_if_artificial");
            boolean rmIsOffset = rmRcdSettleAsk.getBoolean("rm_is_offset");
            //判断是否通表
            boolean ifBotp = rmRcdSettleAsk.getBoolean("yrpg_if_botp");
            // The yrpg_if_botp check comes first and continue skips the other branches, so such a
            // bill adds nothing to updateAuditAfter whatever its artificial or offset flags are.
            if (ifBotp){
                unArtificial(rmRcdSettleAsk);
                continue;
            }
            // Only artificial bills that are not offset build a new result bill; offset bills and
            // non-artificial bills fall to the status update in the else branch.
            if (ifArtificial && !rmIsOffset){
                // Both saves below run in one transaction; any exception marks it for rollback and
                // rethrows as RMBizException, which stops the loop, so later ids and the final
                // batch update are not processed.
                TXHandle tx = TX.required();
                try{
                    DynamicObject rmRcdCalcResult = BusinessDataServiceHelper.newDynamicObject("rm_rcd_rc_result");
                    // The bill id is assigned before saving so that each application entry can
                    // point back to it inside the loop.
                    Long billId= idGenerator.nextId();
                    String billNo = GetFieldsHelper.getBillNo(rmRcdCalcResult);
                    rmRcdCalcResult.set("org",rmRcdSettleAsk.get("rm_account_org"));
                    rmRcdCalcResult.set("billno",billNo);
                    rmRcdCalcResult.set("id",billId);
                    rmRcdCalcResult.set("billstatus", StatusEnum.C.getKey());
                    rmRcdCalcResult.set("rm_if_artificial",rmRcdSettleAsk.get("rm_if_artificial"));
                    rmRcdCalcResult.set("rm_remarks",rmRcdSettleAsk.get("rm_note"));
                    rmRcdCalcResult.set("yrpg_sales_team",rmRcdSettleAsk.get("yrpg_sales_team"));
                    rmRcdCalcResult.set("yrpg_rm_offer",rmRcdSettleAsk.get("rm_sale_org"));
                    DynamicObjectCollection rmRcdSettleAskEntity = rmRcdSettleAsk.getDynamicObjectCollection("entryentity");
                    // Each application entry yields one business row and one record row. For
                    // example, a bill with 3 entries gives a result bill with 3 business rows and
                    // 3 record rows and uses 4 generated ids in total.
                    for (DynamicObject rmRcdSettleAskEntityRow : rmRcdSettleAskEntity) {
                        Long entryId= idGenerator.nextId();
                        // The entry is stamped with the new result bill's id, number and business
                        // row id; these changes are stored when the application is saved after the
                        // loop.
                        rmRcdSettleAskEntityRow.set("rm_src_bill_rowid",entryId);
                        rmRcdSettleAskEntityRow.set("rm_src_bill_no",billNo);
                        rmRcdSettleAskEntityRow.set("rm_src_billid",billId);
                        DynamicObject newResultBizRow = rmRcdCalcResult.getDynamicObjectCollection("rm_rcd_rc_result_biz").addNew();
                        mergeBasicInfo(rmRcdSettleAsk, rmRcdSettleAskEntityRow, newResultBizRow);
                        newResultBizRow.set("rm_biz_date",rmRcdSettleAsk.get("createtime"));
                        newResultBizRow.set("rm_calc_date",new Date());
                        newResultBizRow.set("rm_comment",rmRcdSettleAskEntityRow.getString("rm_comment"));
                        // The business row id equals entryId, which is also written to the entry's
                        // rm_src_bill_rowid and to the record's rm_business_list, so all three
                        // refer to the same row; unArtificial later looks up business rows by this
                        // value.
                        newResultBizRow.set("id",entryId);
                        newResultBizRow.set("rm_rebate_expense",rmRcdSettleAskEntityRow.get("rm_rebate_expense"));
                        DynamicObject newApplyLog = rmRcdCalcResult.getDynamicObjectCollection("rm_rcd_rc_result_record").addNew();
                        newApplyLog.set("rm_apply_date",new Date());
                        newApplyLog.set("rm_audit_time",new Date());
                        newApplyLog.set("rm_the_apply_rc",rmRcdSettleAskEntityRow.get("rm_the_apply_rc"));
                        newApplyLog.set("rm_audit_status",ApplyStatusEnum.Audit.getKey());
                        newApplyLog.set("rm_type","A");
                        newApplyLog.set("rm_applicant",rmRcdSettleAsk.getDynamicObject("creator"));
                        newApplyLog.set("rm_src_bill_no",rmRcdSettleAsk.getString("billno"));
                        newApplyLog.set("rm_src_billid",rmRcdSettleAsk.getLong("id"));
                        // The record keeps the application entry's own id as its source row id,
                        // which is the key the batch UPDATE at the end of the method matches on.
                        newApplyLog.set("rm_src_bill_rowid",rmRcdSettleAskEntityRow.getLong("id"));
                        newApplyLog.set("rm_business_list",entryId);
                        newApplyLog.set("rm_apply_pay_type",rmRcdSettleAsk.getDynamicObject("rm_rc_pay_type"));
                        newApplyLog.set("rm_apply_bill_type",rmRcdSettleAsk.getDynamicObject("rm_bill_type"));
                    }
                    // The result bill is saved before the application, and both are committed
                    // together.
                    SaveServiceHelper.save(new DynamicObject[]{rmRcdCalcResult});
                    SaveServiceHelper.save(new DynamicObject[]{rmRcdSettleAsk});
                    tx.commit();
                }catch (Exception exception){
                    tx.markRollback();
                    throw new RMBizException("下游返利申请审核程序异常，请联系运维人员！");
                }finally {
                    tx.close();
                }
            }else{
                // Each entry contributes one parameter array whose order (status, time, entry id)
                // matches the placeholders of the UPDATE below.
                DynamicObjectCollection detailEntity = rmRcdSettleAsk.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : detailEntity) {
                    long id = row.getLong("id");
                    Object[] objects = {ApplyStatusEnum.Audit.getKey(), new Date(), id};
                    updateAuditAfter.add(objects);
                }
            }
        }
        if (!updateAuditAfter.isEmpty()){
            // All queued bills are updated in a single batch. An entry with no matching record row
            // simply updates nothing, and the isEmpty guard skips the call when no bill took this
            // branch.
            DB.executeBatch(DBRoute.rcDbRoute(), "UPDATE rm_rcd_rc_result_record SET frm_audit_status = ?,frm_audit_time = ?  WHERE frm_src_bill_rowid = ?", updateAuditAfter);
        }
    }

    //合并信息
    private void mergeBasicInfo(DynamicObject rmRcdSettleAsk, DynamicObject rmRcdSettleAskEntityRow, DynamicObject newResultBizRow) {
        // Header values (account org, pay type, sales org, main body, provincial company) come
        // from the application and row values from its entry; rm_cope_rc takes the entry's
        // rm_the_apply_rc.
        newResultBizRow.set("rm_account_org",rmRcdSettleAsk.get("rm_account_org"));
        newResultBizRow.set("rm_rc_pay_type",rmRcdSettleAsk.get("rm_rc_pay_type"));
        newResultBizRow.set("rm_sale_org",rmRcdSettleAsk.get("rm_sale_org"));
        newResultBizRow.set("rm_material",rmRcdSettleAskEntityRow.get("rm_materialid"));
        newResultBizRow.set("rm_qty",rmRcdSettleAskEntityRow.get("rm_qty"));
        newResultBizRow.set("rm_unit_price",rmRcdSettleAskEntityRow.get("rm_unit_price"));
        newResultBizRow.set("rm_cope_rc",rmRcdSettleAskEntityRow.get("rm_the_apply_rc"));
        newResultBizRow.set("rm_dealer",rmRcdSettleAskEntityRow.get("rm_dealer"));
        newResultBizRow.set("yrpg_main_body",rmRcdSettleAsk.get("yrpg_main_body"));
        newResultBizRow.set("rm_provincial_company",rmRcdSettleAsk.get("rm_provincial_company"));
        newResultBizRow.set("rm_customer",rmRcdSettleAskEntityRow.get("rm_customerid"));
        newResultBizRow.set("yrpg_period",rmRcdSettleAskEntityRow.get("yrpg_period"));
    }
    /**
     * Inserts audit records for bills whose entries already point at rm_rcd_rc_result business
     * rows through rm_src_billid and rm_src_bill_rowid, instead of creating a new result bill.
     */
    private void unArtificial(DynamicObject dataEntityData) {
        TXHandle tx = TX.required();
        try {
            DynamicObjectCollection detailEntity = dataEntityData.getDynamicObjectCollection("entryentity");
            Set<Long> srcBillIdSet = new HashSet<>();
            Set<Long> srcBillRowIdSet = new HashSet<>();
            //获取下游返利申请的单据id集合和行id集合
            for (DynamicObject dynamicObject : detailEntity){
                srcBillIdSet.add(dynamicObject.getLong("rm_src_billid"));
                srcBillRowIdSet.add(dynamicObject.getLong("rm_src_bill_rowid"));
            }
            //通过单据id集合和行id集合，查询下游返利过程表的核心单据字段
            QFilter qFilterBusiness = new QFilter("id", "in", srcBillIdSet).and("rm_rcd_rc_result_biz.id","in",srcBillRowIdSet);
            String queryBusiness = GetFieldsHelper.getSpecifyEntry("rm_rcd_rc_result","rm_rcd_rc_result_biz");
            // Selects the result bill id plus the fields of its rm_rcd_rc_result_biz entry, giving
            // one row per matched business row.
            DataSet dataBusiness = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", "id," + queryBusiness, qFilterBusiness.toArray(), null);
            Map<Long, Map<String, Object>> coreFieldsMap = new HashMap<>();
            try {
                for (Row row : dataBusiness) {
                    Map<String, Object> map = new HashMap<>();
                    Long entityId = row.getLong("rm_rcd_rc_result_biz.id");
                    map.put("coreBillNo",row.getString("rm_bus_core_bill_no"));
                    map.put("coreBillid", row.getLong("rm_bus_core_billid"));
                    map.put("coreBillRowid", row.getLong("rm_bus_core_bill_rowid"));
                    map.put("id", row.getLong("id"));
                    // A business row id met twice overwrites its earlier entry with identical
                    // values.
                    coreFieldsMap.put(entityId, map);
                }
            } finally {
                dataBusiness.close();
            }
            // 准备批量插入的sql
            List<Object[]> upDataResult = new ArrayList<>();
            //通过行id，遍历下游返利申请，并且查找下游返利过程表单据，生成返利审核记录
            for (DynamicObject row : detailEntity) {
                Long srcBillRowId = row.getLong("rm_src_bill_rowid");
                Map<String, Object> map = coreFieldsMap.get(srcBillRowId);
                // Entries whose source row id has no matching business row are skipped and get no
                // audit record.
                if (map != null){
                    // Values are added in the exact column order of the INSERT: new fentryid,
                    // result bill id as fid, source row id as frm_business_list, applied amount,
                    // status, apply date, current user, the three core bill fields, the
                    // application's number, id and entry id, type, then the pay type and bill type
                    // primary keys.
                    List<Object> newLog = new ArrayList<>();
                    newLog.add(idGenerator.nextId());
                    newLog.add(map.get("id"));
                    newLog.add(srcBillRowId);
                    newLog.add(row.getBigDecimal("rm_the_apply_rc"));
                    newLog.add(ApplyStatusEnum.Audit.getKey());
                    newLog.add(new Date());
                    newLog.add(RequestContext.get().getCurrUserId());
                    newLog.add(map.get("coreBillNo"));
                    newLog.add(map.get("coreBillid"));
                    newLog.add(map.get("coreBillRowid"));
                    newLog.add(dataEntityData.get("billno"));
                    newLog.add(dataEntityData.get("id"));
                    newLog.add(row.get("id"));
                    newLog.add("A");
                    newLog.add(dataEntityData.getDynamicObject("rm_rc_pay_type").getPkValue());
                    newLog.add(dataEntityData.getDynamicObject("rm_bill_type").getPkValue());
                    upDataResult.add(newLog.toArray(new Object[0]));
                }
            }
            //批量插入返利审核记录
            DB.executeBatch(DBRoute.rcDbRoute(),"INSERT INTO rm_rcd_rc_result_record (fentryid,fid,frm_business_list,frm_the_apply_rc,frm_audit_status,frm_apply_date,frm_applicant,frm_core_bill_no,frm_apply_core_billid,frm_apply_core_bill_rowid,frm_src_bill_no,frm_src_billid,frm_src_bill_rowid,frm_type,frm_apply_pay_type,frm_apply_bill_type) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", upDataResult);

            // The insert is committed in this transaction; an exception marks it for rollback,
            // rethrows as RMBizException, and the finally block closes it.
            tx.commit();
        } catch (Exception e){
            tx.markRollback();
            throw new RMBizException("下游返利申请审核程序异常，请联系运维人员！");
        }finally {
            tx.close();
        }
    }


}
