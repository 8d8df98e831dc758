/*
 * Loads one configured field from rm_rcd_config for the accounting organizations of the given
 * bills, grouped by organization.
 */
package yrpg.gmscm.rc.rcd.tools;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;

public class RmRcConfigHelper {

    /**
     * rm_rcd_config 基础选配
     * @param dataEntities
     * @param field
     * @return
     */
    public static Map<Object, JSONArray> getAllConfig(ExtendedDataEntity[] dataEntities, String field) {
        Map<Object, JSONArray> map = new HashMap<>();
        // 获取到当前界面的会计组织
        List<Object> orgList = new ArrayList<>();
        // Bills with no rm_accorg contribute nothing to the filter, and the same organization may
        // be added more than once.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billData = dataEntity.getDataEntity();
            DynamicObject rmAccorg = billData.getDynamicObject("rm_accorg");
            if (rmAccorg != null){
                orgList.add(rmAccorg.getPkValue());
            }
        }
        // 按会计组织查询配置
        DataSet dataSet =  RMAlgoQuery.queryDataSet("rm_rcd_config", field+",rm_org",
                new QFilter("rm_org", "in", orgList).toArray(), null);
        for (Row row : dataSet) {
            Object v = row.get(field);
            Object org = row.get("rm_org");
            // Each organization gets one JSONArray that collects its field values in row order,
            // duplicates included. For example, rows (A,1), (A,2) and (B,3) yield A=[1,2] and
            // B=[3].
            if (map.containsKey(org)) {
                JSONArray array = map.get(org);
                array.add(v);
                map.put(org, array);
            } else {
                JSONArray newArray = new JSONArray();
                newArray.add(v);
                map.put(org, newArray);
            }
        }
        return map;
    }
}
