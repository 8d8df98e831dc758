/*
 * After an application of any type other than NEW has been saved in the submit transaction, marks
 * every other application sharing its change source number as no longer latest. It writes straight
 * to the rm_rc_agreement_apply table through the route from DBRoute.rcDbRoute(), so the change is
 * made outside the entity model. The submitting bill is excluded by its bill number and keeps its
 * own flag.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

import yrpg.gmscm.rc.rcd.core.DBRoute;
import yrpg.gmscm.rc.rcd.enumerate.AgmApplyTypeEnum;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

/**
 * @Description: 协议申请单提交后逻辑
 */
public class AgmApplyChangeSubmitOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加字段
        List<String> fieldKeys = e.getFieldKeys();
        // All header fields are loaded so rm_apply_type, rm_agm_change_main and billno are
        // readable in afterExecuteOperationTransaction.
        List<String> applyFields = GetFieldsHelper.getAllFieldsList("rm_rc_agreement_apply");
        fieldKeys.addAll(applyFields);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 非新增申请时，将同一变更源单下的其他单据标记为非最新
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 申请类型
            String rmApplyType = dynamicObject.getString("rm_apply_type");
            // 变更源单号
            String rmAgmChangeMain = dynamicObject.getString("rm_agm_change_main");
            // 单据编号
            String billNo = dynamicObject.getString("billno");
            // NEW applications have no change source, so they leave the flags of other bills
            // unchanged.
            if (!AgmApplyTypeEnum.NEW.getKey().equals(rmApplyType)) {
                // Parameters in placeholder order: the flag value "0", the shared change source
                // number, and this bill's number, which is excluded.
                Object[] params = { "0", rmAgmChangeMain, billNo };
                DB.update(DBRoute.rcDbRoute(),
                        "UPDATE rm_rc_agreement_apply SET frm_if_new = ?  WHERE frm_agm_change_main = ? and fbillno != ?",
                        params);
            }
        }
    }
}
