/*
 * Deletes configuration rows for every distinct rm_agm_number among the bills an operation has
 * processed, once that operation's transaction has ended. The field is first added to the loaded
 * properties, then read from each bill, and one batch delete per configuration table runs against
 * the same database route. The deletes share a required transaction: it commits when all four
 * succeed and rolls back on any exception, which is rethrown as a business exception whose message
 * is the full stack trace text.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import cn.romens.cloud.xdepot.plugin.op.RMAbstractOperationServicePlugIn;
import cn.romens.cloud.xfactory.exception.RMBizException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

import yrpg.gmscm.rc.rcd.core.DBRoute;

public class AgmClearConfigOpPlugin extends RMAbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The number must be requested here; otherwise the bills handed to endOperationTransaction
        // would not carry it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("rm_agm_number");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        TXHandle tx = TX.required();
        try {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            // A set drops duplicate numbers, so each number is deleted once even when several
            // bills share it.
            Set<String> agmNumbers = new HashSet<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                agmNumbers.add(dynamicObject.getString("rm_agm_number"));
            }
            if(agmNumbers.size() != 0){
                deleteConfigInfo(agmNumbers);
            }

            tx.commit();
        } catch (Exception exception) {
            tx.markRollback();
            throw new RMBizException(getStackTraceAsString(exception));
        } finally {
            tx.close();
        }
    }

    private void deleteConfigInfo(Set<String> agmNumbers) {
        // Each number becomes a one-element parameter row, so each executeBatch runs its statement
        // once per number. The four tables match that number on different columns.
        List<Object[]> params = new ArrayList<>();
        for(String key : agmNumbers){
            params.add(new Object[]{key});
        }
        if(params.size() != 0){
            //删除配置明细表
            DB.executeBatch(DBRoute.rcDbRoute(),
                    "DELETE FROM rm_rc_config_main WHERE frm_policyrecord_number = ? ", params);
            DB.executeBatch(DBRoute.rcDbRoute(),
                    "DELETE FROM rm_rc_config_gear WHERE frm_protocol_no = ? ", params);
            DB.executeBatch(DBRoute.rcDbRoute(),
                    "DELETE FROM rm_rc_config_goods WHERE frm_policyrecord_billno = ? ", params);
            DB.executeBatch(DBRoute.rcDbRoute(),
                    "DELETE FROM rm_rc_bundle_coefficient WHERE fbillno = ? ", params);
        }
    }

    /**
     * Prints the trace, including any causes, into an in-memory writer and returns the collected
     * text.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }
}
