/*
 * Before an evidence bill that already exists is saved, every entry row is checked so that its
 * running first-tier total and its running terminal total stay within the applied rebate amount.
 * Each row then gets an audit line in yrpg_modify_entity, and this hook folds the current amounts
 * into the running totals. After the transaction, the hook loads the rm_rcd_settle_ask bill that
 * the first entry row points to. It adds each row's current amounts onto the matching customer
 * line there and saves it. The after-hook depends on the before-hook leaving the yrpg_cur_* values
 * unchanged.
 */
package yrpg.slm.rc.plugin.operate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 业务凭证录入保存操作
 */
public class EvidenceModifyOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		super.beforeExecuteOperationTransaction(e);
		//获取当前用户
		long currentUserId = UserServiceHelper.getCurrentUserId();
		// The current user is loaded once and stamped on every audit line of every bill in the
		// batch.
		DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			
			// A zero key means the bill has not been stored yet, so new bills skip validation and
			// auditing. The cast needs the key to be a Long.
			if ((long) bill.getPkValue() != 0) {
				
				DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
				DynamicObjectCollection modifyEntity = bill.getDynamicObjectCollection("yrpg_modify_entity");
				for (DynamicObject entity : entryentity) {
					
					// For example, a stored total of 30 plus a current amount of 50 gives 80.
					// Against an applied amount of 70 this row fails.
					BigDecimal first=entity.getBigDecimal("yrpg_first_char")
							.add(entity.getBigDecimal("yrpg_cur_first_char"));	//本次上传一级商金额与一级商上传核销金额之和
					BigDecimal result=entity.getBigDecimal("yrpg_result_char")
							.add(entity.getBigDecimal("yrpg_cur_result_char"));	//本次上传终端金额与终端上传核销金额之和
					// The first-tier check runs first, so its message wins when both totals exceed
					// the limit. Throwing aborts the whole operation, so no bill in the batch is
					// saved.
					if(first.compareTo(entity.getBigDecimal("yrpg_apply_mer"))>0) {
						
						throw new KDBizException("本次上传一级商金额与一级商上传核销金额之和大于申请返利金额，不允许保存！");
					}else if(result.compareTo(entity.getBigDecimal("yrpg_apply_mer"))>0) {
						
						throw new KDBizException("本次上传终端金额与终端上传核销金额之和大于申请返利金额，不允许保存！");
					}
					// The audit line records the current amounts and the applied amount, not the
					// new running totals.
					DynamicObject newEntity=modifyEntity.addNew();
					newEntity.set("yrpg_upload_date", new Date());
					newEntity.set("yrpg_upload_user", user);
					newEntity.set("yrpg_result_cust", entity.getDynamicObject("yrpg_result_base"));
					newEntity.set("yrpg_dealer_cust", entity.getDynamicObject("yrpg_dealer_base"));
					newEntity.set("yrpg_main_body", bill.getDynamicObject("yrpg_business"));
					newEntity.set("yrpg_apply_mer_amount_l", entity.getBigDecimal("yrpg_apply_mer"));
					newEntity.set("yrpg_cur_first_char_l", entity.getBigDecimal("yrpg_cur_first_char"));
					newEntity.set("yrpg_cur_result_char_l", entity.getBigDecimal("yrpg_cur_result_char"));
					// The running totals are overwritten only after both checks pass.
					entity.set("yrpg_first_char", first);
					entity.set("yrpg_result_char", result);
				}
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

		super.afterExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
			if (entryentity.size()>0) {
				// Only the first entry row's settlement id is used, so all rows are taken to
				// belong to one settlement bill.
				DynamicObject settleBill = BusinessDataServiceHelper.loadSingle(entryentity.get(0).getLong("yrpg_bigintfield"),
						"rm_rcd_settle_ask");
				DynamicObjectCollection custs = settleBill.getDynamicObjectCollection("yrpg_rm_cust_merge_co");
				for (DynamicObject cust : custs) {
					for (DynamicObject entity : entryentity) {
						// The key is compared with a boxed long through equals, so it matches only
						// when the key is a Long of the same value.
						if (cust.getPkValue().equals(entity.getLong("yrpg_bigintfield1"))) {
							cust.set("yrpg_first_char",
									cust.getBigDecimal("yrpg_first_char").add(entity.getBigDecimal("yrpg_cur_first_char")));
							cust.set("yrpg_result_char",
									cust.getBigDecimal("yrpg_result_char").add(entity.getBigDecimal("yrpg_cur_result_char")));
							// Each customer line takes its amounts from the first matching entry
							// row only.
							break;
						}
					}
				}
				// The settlement bill is written through its own update call.
				SaveServiceHelper.update(settleBill);
			}
		}
	}
}
