/*
 * Runs before the operation's transaction and pushes every operated rm_rcd_calc_result bill into
 * rm_rc_protocol_changed bills through a fixed conversion rule, then saves what the push produced.
 * The save reads its objects from the push result, so it can only follow a push that succeeded. If
 * the push or the save fails, a KDBizException is thrown from the hook. A push failure whose
 * message is exactly "无匹配规则" skips the save quietly.
 */
package yrpg.slm.rc.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 测算结果下推酬金协议变更单并保存
 */
public class calcResultAfterDelOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] billList = e.getDataEntities();//单据
		List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();//选中的行
		for (DynamicObject bill : billList) {

			// The primary key of each bill must be a Long for this cast. One selected row is added
			// per bill.
			Long pkId = (Long) bill.getPkValue();
			ListSelectedRow selectedRow = new ListSelectedRow(pkId);
			selectedRows.add(selectedRow);
		}
		PushArgs pushArgs = new PushArgs();
		pushArgs.setRuleId("1945648696616032256");//转化规则id
		// rm_rc_protocol_changed===酬金
		pushArgs.setSourceEntityNumber("rm_rcd_calc_result");
		pushArgs.setTargetEntityNumber("rm_rc_protocol_changed");

		// Turning the target-form right check off makes the push independent of the current user's
		// permissions.
		pushArgs.setHasRight(false);// haveRight:是否需要检查目标单权限
		pushArgs.setDefOrgId(0L);// 默认组织
		// Without this report, getBillReports would have no per-bill failure text to offer below.
		pushArgs.setBuildConvReport(true);// 是否生成转换结果报告
		pushArgs.setSelectedRows(selectedRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		// 获取操作结果
		boolean continueSave = true; // 是否继续执行 保存操作

		if (!pushResult.isSuccess()) {
			String errMessage = pushResult.getMessage();
			// Only this exact message is allowed through. It sets continueSave to false, and
			// nothing is loaded or saved.
			if ("无匹配规则".equals(errMessage)) {// 无匹配规则时不报错
				// 跳过保存
				continueSave = false;
			} else {
				String billMessage = "";
				// The last failed report's message overwrites earlier ones. With reports [fail
				// "X", fail "Y"] the message is "下推失败:Y". An empty result falls back to
				// pushResult's own message.
				for (SourceBillReport billReport : pushResult
						.getBillReports()) {
					if (!billReport.isSuccess()) {
						billMessage = billReport.getFailMessage();
					}
				}
				if (billMessage.length() > 0) {
					throw new KDBizException("下推失败:" + billMessage);
				}
				throw new KDBizException("下推失败:" + errMessage);
			}
		}

		if (continueSave) {
			// This metadata fixes the type of the objects that loadTargetDataObjects builds.
			MainEntityType targetMainType = EntityMetadataCache
					.getDataEntityType("rm_rc_protocol_changed");

			// The provider fills reference fields through BusinessDataReader before the save, so
			// the generated bills carry loaded referenced data.
			List<DynamicObject> targetBillObjs = pushResult
					.loadTargetDataObjects(
							new IRefrencedataProvider() { // 参照字段补充

								@Override
								public void fillReferenceData(Object[] os,
										IDataEntityType dType) {
									BusinessDataReader.loadRefence(os, dType);
								}
							}, targetMainType);

			OperateOption saveOption = OperateOption.create();
			// With these options the save proceeds past warnings and interaction prompts. Strict
			// validation is turned on.
			saveOption.setVariableValue("ignorewarn", String.valueOf(true));// 忽略警告
			saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));// 忽略交互提示
			saveOption.setVariableValue("strictvalidation", String.valueOf(true));
			// 保存目标单
			OperationResult saveResult = SaveServiceHelper.saveOperate(
					"rm_rc_protocol_changed",
					targetBillObjs.toArray(new DynamicObject[] {}), saveOption);
			if (!saveResult.isSuccess()) {
				String detailMessage="";
				saveResult.getMessage();
				// 取最后一条错误信息
				for (IOperateInfo errInfo:saveResult.getAllErrorOrValidateInfo()){
					detailMessage=errInfo.getMessage();
				}
				throw new KDBizException("保存失败：" + detailMessage);

			}
		}
	}
}
