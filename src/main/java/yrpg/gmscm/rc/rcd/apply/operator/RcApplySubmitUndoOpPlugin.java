/*
 * Runs after the undo-submit operation and deletes the apply records that submit wrote for the
 * successfully processed bills. It first collects every entry id of those bills, then deletes
 * matching rows in one required transaction, rolling back and rethrowing on failure.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;

import yrpg.gmscm.rc.rcd.core.DBRoute;

public class RcApplySubmitUndoOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<Object> successPkIds = this.getOperationResult().getSuccessPkIds();
        // Each dataset row is one entry, whose id equals the frm_src_bill_rowid written at submit.
        DataSet rmRcdSettleAsk = RMAlgoQuery.queryDataSet("rm_rcd_settle_ask", "id,entryentity.id as entry", new QFilter("id", "in", successPkIds).toArray(), null);
        List<Object[]> deleteApplyLog = new ArrayList<>();
        for (Row row : rmRcdSettleAsk) {
            Object entryId = row.get("entry");
            deleteApplyLog.add(new Object[]{entryId});
        }
        rmRcdSettleAsk.close();
        TXHandle tx = TX.required();
        try {
            // 删除返利申请记录
            if (!deleteApplyLog.isEmpty()) {
                DB.executeBatch(DBRoute.rcDbRoute(), "DELETE FROM rm_rcd_rc_result_record  where frm_src_bill_rowid =? ", deleteApplyLog);
            }

            tx.commit();
        } catch (Exception exception) {
            tx.markRollback();
            throw exception;
        } finally {
            tx.close();
        }
    }
}
