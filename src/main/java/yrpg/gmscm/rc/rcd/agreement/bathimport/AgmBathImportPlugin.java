/*
 * Checks a batch of imported agreement bills before passing the rows that remain to the platform's
 * save. One pass over every bill and its detail rows loads the sales org, goods, calculation rule
 * and agreement type from the database. It sets four batch-wide flags (rebate type mismatch, sales
 * team mismatch, date overlap, sales org not a company) and groups each innermost date range under
 * a composite key. hasOverlap and isOverlap then search each key's ranges. Because the flags
 * belong to the whole batch, any one of them fails and removes every row, and the first flag in
 * priority order supplies the message.
 */
package yrpg.gmscm.rc.rcd.agreement.bathimport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 批量导入
 */

public class AgmBathImportPlugin extends BatchImportPlugin {
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Maps each composite key to all date ranges seen for it across the batch, so overlaps are
        // caught between bills as well as within one.
        Map<String,List<DateRange>> rangesByKey = new HashMap<>();
        //销售队伍校验
        boolean salesTeamMismatch = false;
        boolean rebateTypeMismatch = false;
        boolean saleOrgNotCompany = false;
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            String rmClient = data.getJSONObject("rm_client").getString("number");
            String salesTeam = data.getJSONObject("yrpg_sales_team").getString("number");
            String rmAgmType = data.getJSONObject("rm_agm_type").getString("name");
            String saleOrgNumber = data.getJSONObject("rm_saleorg").getString("number");
            DynamicObject saleOrg = BusinessDataServiceHelper.loadSingle("bos_org", "number,orgpattern.number,orgpattern.number.name",
                    new QFilter[]{new QFilter("number","=",saleOrgNumber)});
            // Invoice delivery-fee agreements need a sales org whose org pattern is Orgform02; a
            // sales org number that finds no org fails the same check.
            if("一级商开票配送费协议".equals(rmAgmType) && (saleOrg == null || !"Orgform02".equals(saleOrg.getDynamicObject("orgpattern").getString("number")))){
                saleOrgNotCompany = true;
            }
            JSONArray rowDtls = data.getJSONArray("rm_rc_policyrecord_dtl");
            for (Object rowDtl : rowDtls) {
                JSONObject jsonDtlRow = (JSONObject) rowDtl;
                String rmMaterial = jsonDtlRow.getJSONObject("rm_material").getString("number");
                // A material with no goods record adds an empty trade code to the key rather than
                // stopping the import.
                DynamicObject goods = BusinessDataServiceHelper.loadSingle("rm_mkt_goods", new QFilter("number", "=", rmMaterial).toArray());
                String tradeCode = "";
                if(goods !=null){
                    tradeCode = goods.getString("trade_code");
                }
                String calculateRule = jsonDtlRow.getJSONObject("yrpg_calculate_rule").getString("number");
                DynamicObject calculateRuleDy = BusinessDataServiceHelper.loadSingle("rm_rc_calculate_rule", new QFilter("number", "=", calculateRule).toArray());
                // The agreement type is looked up by name, not number; with no match the rebate
                // type stays empty, which passes the check below only if the rule is also missing.
                DynamicObject agmType = BusinessDataServiceHelper.loadSingle("rm_agm_type", new QFilter("name", "=", rmAgmType).toArray());
                String agmRebateType = "";
                if(agmType !=null){
                    DynamicObject rebateType = agmType.getDynamicObject("yrpg_rebate_type");
                    agmRebateType = rebateType.getString("number");
                }
                String calcSalesTeam = "";
                String calcRebateType = "";
                // A rule number that finds no record leaves both expected values empty, so a
                // non-empty sales team then counts as a mismatch.
                if (calculateRuleDy!=null){
                    DynamicObject yrpgSalesTeam = calculateRuleDy.getDynamicObject("yrpg_sales_team");
                    DynamicObject rmRebateType = calculateRuleDy.getDynamicObject("rm_rebate_type");
                    calcSalesTeam = yrpgSalesTeam.getString("number");
                    calcRebateType = rmRebateType.getString("number");
                }
                // The first mismatch ends the scan of this bill's detail rows, so its remaining
                // rows add no ranges; later bills are still scanned.
                if(!salesTeam.equals(calcSalesTeam)){
                    salesTeamMismatch = true;
                    break;
                }
                if(!agmRebateType.equals(calcRebateType)){
                    rebateTypeMismatch = true;
                    break;
                }
                String rebateExpense = jsonDtlRow.getJSONObject("yrpg_rebate_expense").getString("number");
                String purUpstream = "";
                // Purchase channel is optional; an absent channel adds an empty segment to the
                // key.
                if(jsonDtlRow.getJSONObject("yrpg_pur_upstream")!=null){
                    purUpstream = jsonDtlRow.getJSONObject("yrpg_pur_upstream").getString("number");
                }
                JSONArray rowDtlDtls = jsonDtlRow.getJSONArray("rm_rc_policy_dtl_dtl");
                for (Object rowDtlDtl : rowDtlDtls) {
                    JSONObject jsonDtlDtlRow = (JSONObject) rowDtlDtl;
                    Date begin = jsonDtlDtlRow.getDate("rm_date_begin");
                    Date end = jsonDtlDtlRow.getDate("rm_date_end");
                    // Grouping key of the values joined by "+", so "A1","2" and "A","12" give
                    // different keys.
                    String key = String.join("+", rmClient, salesTeam, rmAgmType, tradeCode, calculateRule, rebateExpense, purUpstream);
                    if(rangesByKey.containsKey(key)){
                        List<DateRange> dateRanges = rangesByKey.get(key);
                        dateRanges.add(new DateRange(begin,end));
                    }else {
                        List<DateRange> dateRanges = new ArrayList<>();
                        dateRanges.add(new DateRange(begin,end));
                        rangesByKey.put(key,dateRanges);
                    }
                }
            }
        }
        String overlapKey = "";
        boolean overlap = false;
        // Only the first key found with overlapping ranges goes into the message; HashMap order
        // decides which when several overlap.
        for (String key : rangesByKey.keySet()) {
            List<DateRange> dateRanges = rangesByKey.get(key);
            if(hasOverlap(dateRanges)){
                overlap = true;
                overlapKey = key;
                break;
            }
        }
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()){
            ImportBillData data = it.next();

            // This chain sets message priority, one message per row: a batch with both an overlap
            // and a sales org problem reports only the overlap.
            if(rebateTypeMismatch){
                String validMsg = "请选择与协议类型相匹配的返利计算规则！";
                logger.log(data.getStartIndex(), validMsg).fail();
                it.remove();
            }else if(salesTeamMismatch){
                String validMsg = "请选择与当前销售队伍相匹配的返利计算规则！";
                logger.log(data.getStartIndex(), validMsg).fail();
                it.remove();
            }else if(overlap){
                String validMsg = "客户+销售队伍+协议类型+产品.商业编码+计算规则+费用类型+进货渠道,存在日期范围重叠！重复数据之一："+overlapKey;
                logger.log(data.getStartIndex(), validMsg).fail();
                it.remove();
            } else if (saleOrgNotCompany) {
                String validMsg = "当协议类型名称为一级商开票配送费协议时，办事处的组织形态必须为公司，否则不允许导入";
                logger.log(data.getStartIndex(), validMsg).fail();
                it.remove();
            }
        }
        // Receives only the rows left; when any flag was set the list is empty by now.
        return super.save(rowdatas, logger);
    }

    /**
     * Compares every pair i<j once, so n ranges cost n(n-1)/2 checks; an empty or single-range
     * list returns false.
     */
    boolean hasOverlap(List<DateRange> dateRanges){
        return IntStream.range(0,dateRanges.size())
                .anyMatch(i->IntStream.range(i+1,dateRanges.size())
                        .anyMatch(j->isOverlap(dateRanges.get(i),dateRanges.get(j))));
    }

    /**
     * Endpoints are inclusive: days 1–10 and 10–20 give before() false both ways and so count as
     * overlapping.
     */
    boolean isOverlap(DateRange dr1,DateRange dr2){
        return !(dr1.end.before(dr2.start)||dr2.end.before(dr1.start));
    }

    /**
     * Holds one row's begin and end dates, grouped per key in save.
     */
    private static class DateRange {
        Date start;
        Date end;

        DateRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }
}
