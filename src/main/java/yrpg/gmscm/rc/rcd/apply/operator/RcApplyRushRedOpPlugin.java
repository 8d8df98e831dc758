/*
 * Creates a reversing (rush-red) bill for each selected downstream rebate application. The
 * original is cloned, given a new code-rule number, reset to status A with the current user as
 * creator, and every amount and unit price is negated; the entries are rebuilt from the original
 * rows and keep a link to them. The original is then marked offset and given the reversal's number
 * in yrpg_offset_no. The validator rejects bills that already have a reversal or are reversals
 * themselves, and the transaction step repeats the first check under a distributed lock keyed on
 * the bill number.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import cn.romens.cloud.xdepot.plugin.op.RMAbstractOperationServicePlugIn;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.compress.utils.Lists;

import rm.gscm.rc.core.protocol.exceptions.BaseRuntimeException;

import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

/**
 * @Description: 下游返利管理申请 冲红
 **/

public class RcApplyRushRedOpPlugin extends RMAbstractOperationServicePlugIn {

    // Held until the operation's transaction is committed, so that a second reversal of the same
    // bill waits for the first one to be visible.
    List<DLock> lockList = Lists.newArrayList();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        //为每张单据生成对应的冲红单

        for (DynamicObject rmRcdSettleAsk : dynamicObjects) {
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // The clone starts from the original's header and child collections; entryentity is
            // rebuilt below, while the other collections are negated in place.
            DynamicObject clone = (DynamicObject)cloneUtils.clone(rmRcdSettleAsk);
            //获取编号
            String billnoNew = CodeRuleServiceHelper.getNumber(clone.getDataEntityType().getName(), clone, null);
            String billno = rmRcdSettleAsk.getString("billno");
            //防止编号重复
            while (billnoNew.equals(billno)) {
                billnoNew = CodeRuleServiceHelper.getNumber(clone.getDataEntityType().getName(), clone, null);
            }
            clone.set("rm_offset_no", billno);
            clone.set("billno", billnoNew);
            clone.set("rm_is_offset", true);
            clone.set("billstatus", StatusEnum.A.getKey());
            BigDecimal rmApplyRc = clone.getBigDecimal("rm_apply_rc");
            // The header total is negated, for example 500 becomes -500.
            clone.set("rm_apply_rc", rmApplyRc.multiply(new BigDecimal(-1)));
            clone.set("createtime", new Date());
            DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
            clone.set("creator", bosUser);
            clone.set("auditor", null);
            clone.set("auditdate", null);
            DynamicObjectCollection cloneEntryEntity = clone.getDynamicObjectCollection("entryentity");
            //删除行数据
            cloneEntryEntity.clear();
            DynamicObjectCollection entryEntity = rmRcdSettleAsk.getDynamicObjectCollection("entryentity");
            List<String> fieldList = GetFieldsHelper.getFieldsSkipEntityFieldList("rm_rcd_settle_ask", "entryentity");
            for (DynamicObject entryRow : entryEntity) {
                //初始化新行
                DynamicObject row = cloneEntryEntity.addNew();
                for (String field : fieldList) {
                    if (entryRow.containsProperty(field)) {
                        row.set(field, entryRow.get(field));
                    }
                }

                BigDecimal rmTheApplyRc = entryRow.getBigDecimal("rm_the_apply_rc");
                BigDecimal rmUnitPrice = entryRow.getBigDecimal("rm_unit_price");
                // For example, an original row with applied amount 200 and unit price 10 gives
                // -200 and -10, while yrpg_rush_red_amount keeps the positive 200 and
                // yrpg_rush_red_entryid stores the original row's primary key.
                row.set("rm_the_apply_rc", rmTheApplyRc.multiply(new BigDecimal(-1)));
                row.set("rm_unit_price", rmUnitPrice.multiply(new BigDecimal(-1)));
                row.set("yrpg_rush_red_amount", rmTheApplyRc);
                row.set("yrpg_rush_red_entryid", entryRow.getPkValue());
            }
            DynamicObjectCollection rmRcdSettleAskGoods = clone.getDynamicObjectCollection("rm_rcd_settle_ask_goods");
            DynamicObjectCollection rmRcdSettleAskCus = clone.getDynamicObjectCollection("yrpg_rm_cust_merge_co");
            // The goods and customer-merge rows kept by the clone are negated in place, on
            // rm_the_apply_rc_a and yrpg_apply_mer respectively.
            for (DynamicObject row : rmRcdSettleAskGoods) {
                BigDecimal rmTheApplyRcA = row.getBigDecimal("rm_the_apply_rc_a");
                row.set("rm_the_apply_rc_a", rmTheApplyRcA.multiply(new BigDecimal(-1)));
            }
            for (DynamicObject row : rmRcdSettleAskCus) {
                BigDecimal applyMer = row.getBigDecimal("yrpg_apply_mer");
                row.set("yrpg_apply_mer", applyMer.multiply(new BigDecimal(-1)));
            }

            //这部分代码防止被重复冲红
            try {
                DLock lock = DLock.create(billno,"下游返利申请——冲红");
                // Waits up to 10000 ms for the lock keyed on the original bill number and fails
                // with a retry message if another reversal holds it.
                boolean tryLock = lock.tryLock(10000L);
                if (!tryLock) {
                    throw new BaseRuntimeException(String.format("单据【%s】正在被冲红，请重试", billno));
                }
                lockList.add(lock);
                // Repeats the validator's check under the lock: any bill already carrying this
                // billno in rm_offset_no stops the operation with an exception.
                QFilter qFilter = new QFilter("rm_offset_no", "=", billno);
                DynamicObject reversal = BusinessDataServiceHelper.loadSingle("rm_rcd_settle_ask", new QFilter[]{qFilter});
                if (reversal != null) {
                    throw new BaseRuntimeException("此单已被冲红!");
                }
                // The reversal is saved first, then the original is updated with the offset flag
                // and the reversal's number; the delete plugin later clears this flag through
                // rm_offset_no.
                rmRcdSettleAsk.set("rm_is_offset", true);
                rmRcdSettleAsk.set("yrpg_offset_no", billnoNew);
                SaveServiceHelper.save(new DynamicObject[]{clone});
                SaveServiceHelper.update(new DynamicObject[]{rmRcdSettleAsk});

            } catch (RuntimeException ex) {
                lockList.forEach(DLock::unlock);
                throw ex;
            }
        }
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        lockList.forEach(DLock::unlock);
    }
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //获取相关字段 单据头
        List<String> fieldKeys = e.getFieldKeys();
        List<String> settleAskFields = GetFieldsHelper.getAllFieldsList("rm_rcd_settle_ask");
        fieldKeys.addAll(settleAskFields);
        // The entry sequence field is requested explicitly in addition to all fields of the bill.
        fieldKeys.add("entryentity.seq");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new validation());
    }
    public static class validation extends AbstractValidator {

        @Override
        public void validate() {
            // Each bill is checked on its own: an error for an existing reversal (another bill has
            // rm_offset_no equal to its billno) takes precedence, and otherwise a bill that is
            // itself offset is rejected.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject dataEntityData = dataEntity.getDataEntity();
                //校验单据是否被重复冲红
                QFilter qFilter = new QFilter("rm_offset_no", "=", dataEntityData.getString("billno"));
                DynamicObject reversal = BusinessDataServiceHelper.loadSingle("rm_rcd_settle_ask", new QFilter[]{qFilter});
                if (reversal!=null){
                    this.addErrorMessage(dataEntity,"此单已被冲红！");
                }else if (dataEntityData.getBoolean("rm_is_offset")){
                    this.addErrorMessage(dataEntity, "冲红单据不能进行冲红！");
                }
            }
        }
    }

}
