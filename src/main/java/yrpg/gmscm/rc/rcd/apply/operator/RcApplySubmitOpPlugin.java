/*
 * Runs during the submit operation of rebate application bills. The added validator drops bills
 * already failed by other validators and skips offset bills. For the rest, it rejects mixed
 * invoice types and, on non-manual bills, checks each detail row's amount against the rebate
 * result. Before the transaction, each passing bill that is not flagged yrpg_if_botp has one
 * distributed lock taken per detail row's source row id. After the transaction, one record per
 * detail row is written into rm_rcd_rc_result_record and the shared lockList is released.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.math.BigDecimal;
import java.text.DecimalFormat;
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
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

import org.apache.commons.compress.utils.Lists;

import rm.gscm.rc.core.protocol.exceptions.BaseRuntimeException;

import yrpg.gmscm.rc.rcd.core.DBRoute;
import yrpg.gmscm.rc.rcd.core.orm.IdGenerator;
import yrpg.gmscm.rc.rcd.core.orm.KDIdGenerator;
import yrpg.gmscm.rc.rcd.enumerate.ApplyStatusEnum;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

public class RcApplySubmitOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Holds the locks taken in beforeExecuteOperationTransaction until the records of every bill
     * are written; the validator reassigns it to a new empty list for non-manual bills.
     */
    List<DLock> lockList = new ArrayList<>();
    /**
     * Supplies the fentryid value of each inserted record row.
     */
    IdGenerator idGenerator = new KDIdGenerator();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only bills that passed validation are locked, so failed bills never hold locks.
        List<Object> successPkIds = this.getOperationResult().getSuccessPkIds();
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dataEntity : dynamicObjects) {
            Object id = dataEntity.getPkValue();
            if (!successPkIds.contains(id)) {
                continue;
            }
            //判断是否bot
            if (dataEntity.getBoolean("yrpg_if_botp")) {
                continue;
            }

            // 加锁，锁返利明细
            DynamicObjectCollection detailEntity = dataEntity.getDynamicObjectCollection("entryentity");

            for (DynamicObject row : detailEntity) {
                Long srcBillRowId = row.getLong("rm_src_bill_rowid");
                // The key is the source rebate row id alone, so two bills citing the same rebate
                // row wait on each other.
                DLock lock = DLock.create(srcBillRowId.toString(), "");
                // Waits up to 3000 ms; on timeout the whole operation aborts with an exception,
                // and the locks already taken by earlier rows are released.
                boolean tryLock = lock.tryLock(3000L);
                if (!tryLock) {
                    lockList.forEach(DLock::unlock);
                    throw new BaseRuntimeException(String.format("返利明细【%s】正在被引用，请稍后重试", srcBillRowId));
                }
                lockList.add(lock);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<Object> successPkIds = this.getOperationResult().getSuccessPkIds();
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dataEntity : dynamicObjects) {
            Object id = dataEntity.getPkValue();
            if (!successPkIds.contains(id)) {
                continue;
            }
            //判断是否bot
            if (dataEntity.getBoolean("yrpg_if_botp")) {
                continue;
            }
            // Each bill is written in its own required transaction inside saveApplyLog.
            saveApplyLog(dataEntity);
        }
        // The locks of all bills are released once, after the last bill's records are written.
        lockList.forEach(DLock::unlock);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
    }

    /**
     * Looks up the rebate result entries named by the bill's detail rows, then batch-inserts one
     * record per detail row whose entry was found. Rows with no matching entry write nothing. On
     * failure it rolls back, releases every held lock and rethrows.
     */
    private void saveApplyLog(DynamicObject dataEntity) {
        TXHandle tx = TX.required();
        try {
            DynamicObjectCollection detailEntity = dataEntity.getDynamicObjectCollection("entryentity");

            // Sets drop duplicate ids before they go into the IN filters.
            Set<Long> srcBillIdSet = new HashSet<>();
            //明细行id集合
            Set<Long> srcBillRowIdSet = new HashSet<>();

            for (DynamicObject dynamicObject : detailEntity) {
                srcBillIdSet.add(dynamicObject.getLong("rm_src_billid"));
                srcBillRowIdSet.add(dynamicObject.getLong("rm_src_bill_rowid"));
            }

            // Both the header id and the biz entry id must match, so an entry is only picked up
            // under the bill it belongs to.
            QFilter qFilterBusiness = new QFilter("id", "in", srcBillIdSet).and("rm_rcd_rc_result_biz.id", "in", srcBillRowIdSet);
            String queryBusiness = GetFieldsHelper.getSpecifyEntry("rm_rcd_rc_result", "rm_rcd_rc_result_biz");
            // "id" is read with the entry fields because the header id becomes the record's fid.
            DataSet dataBusiness = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", "id," + queryBusiness, qFilterBusiness.toArray(), null);

            Map<Long, Map<String, Object>> coreFieldsMap = new HashMap<>();

            try {
                for (Row row : dataBusiness) {
                    Map<String, Object> map = new HashMap<>();
                    Long entityId = row.getLong("rm_rcd_rc_result_biz.id");
                    map.put("coreBillNo", row.getString("rm_bus_core_bill_no"));
                    map.put("coreBillid", row.getLong("rm_bus_core_billid"));
                    map.put("coreBillRowid", row.getLong("rm_bus_core_bill_rowid"));
                    map.put("id", row.getLong("id"));
                    // Keyed by biz entry id, which is the value detail rows hold in
                    // rm_src_bill_rowid; a repeated entry id keeps the last row read.
                    coreFieldsMap.put(entityId, map);
                }
            } finally {
                // Closed in finally so the dataset is released even if reading a row throws.
                dataBusiness.close();
            }
            List<Object[]> upDataResult = new ArrayList<>();
            for (DynamicObject row : detailEntity) {
                Long srcBillRowId = row.getLong("rm_src_bill_rowid");
                Map<String, Object> map = coreFieldsMap.get(srcBillRowId);
                if (map != null) {
                    // Values are added in the exact order of the 16 columns in the INSERT below;
                    // adding or moving one shifts every later column.
                    List<Object> newLog = new ArrayList<>();
                    newLog.add(idGenerator.nextId());
                    // The rebate result header id, written to fid so the record hangs under that
                    // result bill.
                    newLog.add(map.get("id"));
                    newLog.add(srcBillRowId);//该条记录的来源id
                    newLog.add(row.getBigDecimal("rm_the_apply_rc"));//本次申请返利额
                    newLog.add(ApplyStatusEnum.Submit.getKey());//审核状态
                    newLog.add(new Date());//申请日期
                    newLog.add(RequestContext.get().getCurrUserId()); //申请人

                    // 核心数据
                    newLog.add(map.get("coreBillNo"));
                    newLog.add(map.get("coreBillid"));
                    newLog.add(map.get("coreBillRowid"));

                    // 记录信息
                    newLog.add(dataEntity.get("billno"));
                    newLog.add(dataEntity.get("id"));
                    // The detail row's own id goes to frm_src_bill_rowid, the column the undo
                    // plugin deletes by.
                    newLog.add(row.get("id"));

                    newLog.add("A");

                    // Both reference fields must be filled, since their pk values are read
                    // directly.
                    newLog.add(dataEntity.getDynamicObject("rm_rc_pay_type").getPkValue());
                    newLog.add(dataEntity.getDynamicObject("rm_bill_type").getPkValue());

                    upDataResult.add(newLog.toArray(new Object[0]));
                }
            }

            DB.executeBatch(DBRoute.rcDbRoute(), "INSERT INTO rm_rcd_rc_result_record "
                            + "(fentryid,fid,frm_business_list,frm_the_apply_rc,frm_audit_status,frm_apply_date,frm_applicant,frm_core_bill_no,frm_apply_core_billid,frm_apply_core_bill_rowid," +
                            "frm_src_bill_no,frm_src_billid,frm_src_bill_rowid,frm_type,frm_apply_pay_type,frm_apply_bill_type)" +
                            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    upDataResult);

            tx.commit();
        } catch (Exception ex) {
            tx.markRollback();
            // The failure ends the operation, so the locks of all bills are released here.
            lockList.forEach(DLock::unlock);
            throw ex;
        } finally {
            tx.close();
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field of rm_rcd_settle_ask plus the entry seq, which the validator's error
        // messages read.
        List<String> fieldKeys = e.getFieldKeys();
        List<String> settleAskFields = GetFieldsHelper.getAllFieldsList("rm_rcd_settle_ask");
        fieldKeys.addAll(settleAskFields);
        fieldKeys.add("entryentity.seq");
    }

    /**
     * Keeps the full validator list so the validation can see which bills other validators already
     * failed.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new validation());
        validators = e.getValidators();
    }

    /**
     * Set in onAddValidators and read when validation runs.
     */
    public List<AbstractValidator> validators = null;

    /**
     * For each bill not failed elsewhere and not an offset rebate, checks that invoice types
     * agree. For bills that are not manual, it then checks each detail row's sign and remaining
     * amount against the rebate result.
     */
    public class validation extends AbstractValidator {
        @Override
        public void validate() {
            // The list also contains this validator, so its own errors recorded so far are
            // included too.
            List<Object> errorIds = Lists.newArrayList();
            for (AbstractValidator validator : validators) {
                List<ExtendedDataEntity> falseDataEntities = validator.getFalseDataEntities();
                for (ExtendedDataEntity falseDataEntity : falseDataEntities) {
                    errorIds.add(falseDataEntity.getBillPkId());
                }
                List<OperateErrorInfo> allErrorInfo = validator.getValidateResult().getAllErrorInfo();
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    errorIds.add(operateErrorInfo.getPkValue());
                }
            }
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject dataEntityData = dataEntity.getDataEntity();
                if (errorIds.contains(dataEntityData.getPkValue())) {
                    continue;
                }
                //如果是对冲返利，则跳过
                if (dataEntityData.getBoolean("rm_is_offset")) {
                    continue;
                }
                // 发票类型校验
                DynamicObjectCollection collection = dataEntityData.getDynamicObjectCollection("yrpg_entryentity");
                Set<String> invoiceTypeList = new HashSet<>();
                for (DynamicObject row : collection) {
                    invoiceTypeList.add(row.getString("yrpg_invoice_type_c"));
                }
                // Two or more distinct invoice types fail the bill, but checking continues into
                // the amount checks.
                if (invoiceTypeList.size() >= 2) {
                    String tips = "请检查发票类型！存在不同的发票类型！";
                    this.addErrorMessage(dataEntity, tips);
                }

                // 申请金额校验
                if (!dataEntityData.getBoolean("rm_if_artificial")) {
                    lockList = Lists.newArrayList();
                    try {
                        DynamicObjectCollection detailEntity = dataEntityData.getDynamicObjectCollection("entryentity");
                        for (DynamicObject row : detailEntity) {
                            Long srcBillId = row.getLong("rm_src_billid");
                            Long srcBillRowId = row.getLong("rm_src_bill_rowid");
                            // Sums every recorded apply amount for this source row on its result
                            // bill, giving the total already applied.
                            QFilter qFilterTheApply = new QFilter("id", "=", srcBillId).and("rm_rcd_rc_result_record.rm_business_list", "=", srcBillRowId);
                            DataSet dataTheApply = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", "rm_rcd_rc_result_record.rm_the_apply_rc", qFilterTheApply.toArray(), null);
                            BigDecimal aftApplyRc = BigDecimal.ZERO;
                            for (Row rowApplyRc : dataTheApply) {
                                aftApplyRc = aftApplyRc.add(rowApplyRc.getBigDecimal("rm_rcd_rc_result_record.rm_the_apply_rc"));
                            }

                            // 判断本次申请返利额和当前申请返利记录中的返利额是否同正负号
                            BigDecimal theApplyRc = row.getBigDecimal("rm_the_apply_rc");
                            Long billRowid = row.getLong("rm_src_bill_rowid");
                            QFilter bizRowFilter = new QFilter("rm_rcd_rc_result_biz.id", "=", billRowid);
                            BigDecimal copeWithRc = BigDecimal.ZERO;
                            // Reads the payable rebate of the source row; with several rows the
                            // last wins, with none it stays zero.
                            DataSet dataSetLog = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", "rm_rcd_rc_result_biz.rm_cope_rc", bizRowFilter.toArray(), null);
                            for (Row rowCope : dataSetLog) {
                                copeWithRc = rowCope.getBigDecimal("rm_rcd_rc_result_biz.rm_cope_rc");
                            }
                            // Example: payable -100 and this apply 50 differ in sign, giving "only
                            // negative rebate". A zero apply against a non-zero payable also
                            // fails, while a zero payable skips the sign check.
                            if (copeWithRc.signum() != theApplyRc.signum() && copeWithRc.signum() != 0) {
                                String tipsSig = copeWithRc.signum() == -1 ? "本单只能申请负返利" : "本单只能申请正返利";
                                this.addErrorMessage(dataEntity, tipsSig);
                                // Stops at the first failing row, so a bill reports one amount
                                // error at most.
                                break;
                            }
                            //返利申请额取绝对值，本单可申请返利额减去已申请总返利额的差值取绝对值
                            BigDecimal absCopeWithRc = copeWithRc.abs();//abs取绝对值
                            BigDecimal absAftApplyRc = aftApplyRc.abs();
                            BigDecimal absTheApplyRc = theApplyRc.abs();
                            // Compares on absolute values so one rule covers both signs. Example:
                            // payable 100, already applied 60, this apply 50 gives 40 < 50, an
                            // error. With -100, -60, -50 the same 40 < 50 results.
                            int compareResult = (absCopeWithRc.subtract(absAftApplyRc)).compareTo(absTheApplyRc);
                            //返利申请额大于本单可申请返利额，记录错误信息
                            if (compareResult < 0) {
                                // The signed remainder shown in the message. 100 - 60 = 40 gives
                                // the "must not exceed" wording. -100 - (-60) = -40 gives the
                                // "must not be below" wording.
                                BigDecimal tipsApplyRc = copeWithRc.subtract(aftApplyRc);
                                DecimalFormat df = new DecimalFormat("0.00");
                                if (tipsApplyRc.compareTo(BigDecimal.ZERO) < 0) {
                                    // seq is available because onPreparePropertys added
                                    // entryentity.seq.
                                    this.addErrorMessage(dataEntity, String.format("明细分录%s： 本次申请返利额必须等于大于未申请返利额（" + df.format(tipsApplyRc) + "），请检查是否存在已提交的返利申请！", row.getInt("seq")));
                                } else {
                                    this.addErrorMessage(dataEntity, String.format("明细分录%s： 本次申请返利额必须等于小于未申请返利额（" + df.format(tipsApplyRc) + "），请检查是否存在已提交的返利申请！", row.getInt("seq")));
                                }
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                }
                // Reached by every bill not skipped above, including bills that just received an
                // error.
                this.getOption().setVariableValue("checked", "false");
            }
        }
    }
}
