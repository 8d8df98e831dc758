/*
 * Before calc result bills are deleted, this removes their links from agreement entry business
 * records. It gathers the agreement numbers, agreement entry numbers and rc data ids from each
 * bill and its biz entries. It then finds the matching business headers and deletes the linking
 * sub-entry rows with a batch SQL statement inside its own transaction. Finally it re-queries
 * headers by entry and agreement number only, and deletes through the delete service those that
 * have a row whose business list is null or 0.
 */
package yrpg.gmscm.rc.rcd.calcresult.operator;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import yrpg.gmscm.rc.rcd.core.DBRoute;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

public class CalcResultAfterDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // All rm_rcd_calc_result fields are loaded so that rm_agreementno and the
        // rm_rcd_calc_result_biz rows can be read below.
        List<String> calcResultFields = GetFieldsHelper.getAllFieldsList("rm_rcd_calc_result");
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(calcResultFields);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        Set<String> agmEntryNumberSet = new HashSet<>();
        Set<String> agreementNoSet = new HashSet<>();
        Set<Long> rcDataIdSet = new HashSet<>();
        Set<Long> agmEntryBusinessIds = new HashSet<>();
        List<Object[]> deleteAgmBus = new ArrayList<>();
        // The sets are filled independently, so the filter later matches any combination of entry
        // number, agreement number and data id, even values taken from different bills.
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection rmRcdCalcResultBiz = dynamicObject.getDynamicObjectCollection("rm_rcd_calc_result_biz");
            String rmAgreementNo = dynamicObject.getString("rm_agreementno");
            agreementNoSet.add(rmAgreementNo);
            for (DynamicObject row : rmRcdCalcResultBiz) {
                String rmAgmEntryNumber = row.getString("rm_agm_entry_number");
                Long rcDataId = row.getLong("rm_rc_dataid");
                agmEntryNumberSet.add(rmAgmEntryNumber);
                rcDataIdSet.add(rcDataId);
            }
        }

        // rcDataIdSet is not checked, but it is non-empty whenever agmEntryNumberSet is, because
        // both are filled from the same biz rows.
        if (!agreementNoSet.isEmpty() && !agmEntryNumberSet.isEmpty()) {
            QFilter qFilter = new QFilter("rm_agm_entry_number", "in", agmEntryNumberSet);
            qFilter.and("rm_agm_number", "in", agreementNoSet);
            qFilter.and("rm_agm_entry_business_e.rm_business_list", "in", rcDataIdSet);

            DataSet agmEntryBusiness = RMAlgoQuery.queryDataSet("rm_agm_entry_business",
                    "id,rm_agm_entry_business_e.rm_business_list as rm_business_list",
                    qFilter.toArray(), null);
            for (Row row : agmEntryBusiness) {
                // Each pair binds fid and frm_business_list in the batch DELETE, removing exactly
                // one linked row per matched (header, data id) pair.
                deleteAgmBus.add(new Object[]{row.getLong("id"), row.getLong("rm_business_list")});
            }
        }

        // On an exception the transaction is marked for rollback and the exception is not
        // rethrown, so the header cleanup below still runs.
        TXHandle tx = TX.required();
        try {
            if(!deleteAgmBus.isEmpty()){
                // 批量删除匹配的业务分录行
                DB.executeBatch(DBRoute.rcDbRoute(), "DELETE FROM rm_agm_entry_business_e  where fid = ? and frm_business_list = ? ", deleteAgmBus);
            }
            tx.commit();
        } catch (Exception exception) {
            tx.markRollback();
        } finally {
            tx.close();
        }


        // This query leaves out the data id filter, so it sees every header for these agreements
        // and entries after the SQL delete.
        if (!agreementNoSet.isEmpty() && !agmEntryNumberSet.isEmpty()) {
            QFilter qFilterAll = new QFilter("rm_agm_entry_number", "in", agmEntryNumberSet);
            qFilterAll.and("rm_agm_number", "in", agreementNoSet);

            DataSet agmEntryBusinessAll = RMAlgoQuery.queryDataSet("rm_agm_entry_business",
                    "id,rm_agm_entry_business_e.rm_business_list as rm_business_list",
                    qFilterAll.toArray(), null);
            for (Row row : agmEntryBusinessAll) {
                // row.get returns the raw value; equals(0) compares it with Integer 0.
                if (row.get("rm_business_list") == null || row.get("rm_business_list").equals(0)) {
                    agmEntryBusinessIds.add(row.getLong("id"));
                }
            }
        }

        if (!agmEntryBusinessIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", agmEntryBusinessIds);
            // The headers are removed through the platform delete service rather than raw SQL, so
            // they are deleted as ordinary rm_agm_entry_business records.
            DeleteServiceHelper.delete("rm_agm_entry_business", qFilter.toArray());
        }
    }
}
