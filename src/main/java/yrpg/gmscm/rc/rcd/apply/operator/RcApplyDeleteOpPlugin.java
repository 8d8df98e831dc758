/*
 * During the delete operation's transaction, clears the offset flag on original bills referenced
 * by deleted offset bills. For each deleted bill with rm_is_offset set and a non-empty
 * rm_offset_no, the bill whose billno equals that number is loaded, its rm_is_offset is set to
 * false, and all such bills are written back in one update. This undoes the flag that the rush-red
 * operation sets on the original.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import cn.romens.cloud.xdepot.plugin.op.RMAbstractOperationServicePlugIn;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: 下游返利管理申请 删除
 **/

public class RcApplyDeleteOpPlugin extends RMAbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operateKey = e.getOperationKey();
        // Only the operation key "delete" triggers the reset; other keys bound to this plugin do
        // nothing.
        if ("delete".equals(operateKey)) {
            //获取删除的单据
            DynamicObject[] dynamicObjects = e.getDataEntities();
            //还原被冲红原单的冲红标识
            resetOriginalOffset(dynamicObjects);
        }
    }

    private void resetOriginalOffset(DynamicObject[] dynamicObjects) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            boolean isOffset = dynamicObject.getBoolean("rm_is_offset");
            if (isOffset) {
                String rmOffsetNo = dynamicObject.getString("rm_offset_no");
                if (!rmOffsetNo.isEmpty()) {
                    QFilter qFilter = new QFilter("billno", "=", rmOffsetNo);
                    DynamicObject rmRcdSettleAsk = BusinessDataServiceHelper.loadSingle("rm_rcd_settle_ask", new QFilter[]{qFilter});
                    // An original already deleted has no flag to clear.
                    if (rmRcdSettleAsk != null) {
                        rmRcdSettleAsk.set("rm_is_offset", false);
                        list.add(rmRcdSettleAsk);
                    }
                }
            }
        }
        // One update call covers every original bill collected; when no deleted bill was an offset
        // bill the array is empty.
        SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
    }
}
