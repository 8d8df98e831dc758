/*
 * Before calc results are deleted, finds their related calculation log bills and sets the
 * rm_recalculation flag on them from 1000 to -1. Each result's biz entries give pairs of data
 * number and protocol number. Logs are queried by both numbers and the 1000 flag, kept only when
 * their exact pair occurs, and saved through the standard save operation.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

public class CalcUpdateLogDeleteOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        List<String> calcResultFields = GetFieldsHelper.getAllFieldsList("rm_rcd_calc_result");
        fieldKeys.addAll(calcResultFields);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();

        // Each map holds one pair, data number as key and protocol number as value; a list of maps
        // keeps repeated data numbers that a single map would merge.
        List<Map<String,String>> protocolNoAndRcDataNo = new ArrayList<>();

        List<String> protocolNo = new ArrayList<>();
        List<String> dataNo = new ArrayList<>();

        for(DynamicObject calcResult : dynamicObjects){

            for (DynamicObject bizRow : calcResult.getDynamicObjectCollection("rm_rcd_calc_result_biz")){
                Map<String,String> map = new HashMap<>();
                map.put(bizRow.getString("rm_rc_data_no"),calcResult.getString("rm_protocol_no"));

                protocolNoAndRcDataNo.add(map);

                protocolNo.add(calcResult.getString("rm_protocol_no"));
                dataNo.add(bizRow.getString("rm_rc_data_no"));
            }
        }

        List<String> billnos = new ArrayList<>();
        // The two in-lists filter each column separately, so a log can pair a protocol of one
        // result with a data number of another; the pair loop below removes those.
        QFilter qFilter = new QFilter("rm_protocol_no","in",protocolNo);
        qFilter.and("rm_rc_data_no","in",dataNo);
        qFilter.and("rm_recalculation","=",1000L);

        DataSet dataSet = RMAlgoQuery.queryDataSet("rm_rcd_calc_result_log",
                "billno,rm_protocol_no,rm_rc_data_no",qFilter.toArray(),null);

        try {
            for (Row row : dataSet){
                for (Map<String,String> pair : protocolNoAndRcDataNo){

                    String rcDatanoRow = pair.keySet().iterator().next();
                    String protocolNoRow = pair.values().iterator().next();

                    // A log matching the same pair twice is added twice to billnos; the in filter
                    // then loads it once.
                    if (row.getString("rm_rc_data_no").equals(rcDatanoRow) && row.getString("rm_protocol_no").equals(protocolNoRow)){
                        billnos.add(row.getString("billno"));
                    }
                }
            }
        } finally {
            dataSet.close();
        }

        QFilter upQfilter = new QFilter("billno","in",billnos);
        DynamicObject[] rcdCalcResultLogs = BusinessDataServiceHelper.load(
                "rm_rcd_calc_result_log","billno,rm_recalculation", upQfilter.toArray(), null);

        for(DynamicObject log : rcdCalcResultLogs){
            log.set("rm_recalculation",-1L);
        }
        SaveServiceHelper.saveOperate("rm_rcd_calc_result_log",rcdCalcResultLogs,OperateOption.create());
    }
}
