/*
 * Builds the rows of a report showing, per invoice line, how much could be reversed with a red
 * invoice against the current offset price. query turns the report filter into QFilters on
 * yrpg_invoice_account and loads the matching invoice lines. It then attaches an offset price from
 * active price lists, trying the customer price (FOUR) first, then the area price (TWO), then the
 * marketing area price (THREE). Lines whose price exceeds the offset price by at least 0.001 get
 * (price - offset price) * quantity, summed per group. Column filters set in the report header are
 * then applied to that result.
 */
package yrpg.gmscm.rc.rcd.formview;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import rm.fsdk.biz.report.RMAbstractReportQueryPlugin;

import yrpg.gmscm.rc.rcd.enumerate.EnableEnum;
import yrpg.gmscm.rc.rcd.enumerate.ExpPriceTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.InvoiceCarryStatusEnum;
import yrpg.gmscm.rc.rcd.enumerate.InvoiceTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;
import yrpg.gmscm.rc.rcd.tools.GetDateUtils;

/**
 * 开票红字冲洗金额监控
 */
public class InvoiceRedRinseQueryPlugin extends RMAbstractReportQueryPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {

        // The loop below reads headFilterMap after initHeadFilterMap has been given this same
        // filter, so keep this call ahead of the loop.
        final FilterInfo filter = this.getQueryParam().getFilter();
        initHeadFilterMap(filter);

        List<QFilter> resultFilters = getVerifyResultFilters(filter);
        DataSet resultDataSet = getResultDataSet(resultFilters);
        List<String> columnsCollection = columnsCollection();

        // 按表头筛选条件过滤
        for (String key : columnsCollection) {
            // Only keys in the column list are looked up, so a header filter on any other key is
            // never applied. Each matching filter narrows the previous result, so several header
            // filters combine.
            if (this.headFilterMap.containsKey(key)) {
                QFilter qFilter = this.headFilterMap.get(key);
                String headFilter = qFilter.toString();
                // The QFilter text form is reused as a DataSet filter expression, and the replace
                // turns each null '' into a bare null before that use.
                headFilter = headFilter.replace("null ''", "null");
                resultDataSet = resultDataSet.filter(headFilter);
            }
        }
        return resultDataSet;
    }


    /**
     * 获取查询参数
     * @param filter
     * @return
     */
    private List<QFilter> getVerifyResultFilters(FilterInfo filter) {
        // Optional conditions are added only when their filter field has a value; the carry status
        // condition and the fixed conditions further down are always added.
        List<QFilter> qFilterList = new ArrayList<QFilter>();

        DynamicObject fCompany = filter.getDynamicObject("yrpg_f_company");

        List<Long> saleTeamList = new ArrayList<>();
        List<String> carryStatusList = new ArrayList<>();

        // Sales teams are collected by id; a null or empty selection adds no sales team condition
        // below.
        DynamicObjectCollection saleTeamCollection = filter.getDynamicObjectCollection("yrpg_sale_team");
        if(saleTeamCollection != null){
            saleTeamCollection.forEach(n ->{
                saleTeamList.add(n.getLong("id"));
            });
        }

        // With no carry status selected, the ERROR, SUCCESS and NOT statuses are all allowed, so
        // the yrpg_carry_status condition is always present.
        String carryStatus = filter.getString("yrpg_carry_status");
        // 结转状态
        if(carryStatus == null){
            carryStatusList.add(InvoiceCarryStatusEnum.ERROR.getKey());
            carryStatusList.add(InvoiceCarryStatusEnum.SUCCESS.getKey());
            carryStatusList.add(InvoiceCarryStatusEnum.NOT.getKey());
        }else{
            //去掉首尾括号
            List<String> staList = Arrays.asList(carryStatus.substring(1,carryStatus.length()-1).split(","));
            // A selected value has its first and last characters cut and is then split on commas,
            // so a value such as [a,b] yields a and b.
            for(String s : staList){
                carryStatusList.add(s);
            }
        }
        qFilterList.add(new QFilter("yrpg_carry_status","in",carryStatusList));

        DynamicObject fCustom = filter.getDynamicObject("yrpg_f_custom");
        DynamicObject fProvincialCompany = filter.getDynamicObject("yrpg_f_provincial_company");
        Date invoiceBegin = filter.getDate("yrpg_invoice_begin");
        Date invoiceEnd = filter.getDate("yrpg_invoice_end");
        // Begin and end dates are each optional and inclusive on yrpg_accounting_date, and either
        // may be set alone.
        if(invoiceBegin != null){
            qFilterList.add(new QFilter("yrpg_accounting_date",">=",invoiceBegin));
        }
        if(invoiceEnd != null){
            qFilterList.add(new QFilter("yrpg_accounting_date","<=",invoiceEnd));
        }
        if(fCompany != null){
            qFilterList.add(new QFilter("yrpg_compmany","=",fCompany.getPkValue()));
        }
        if(saleTeamList.size() > 0){
            qFilterList.add(new QFilter("yrpg_sales_team","in",saleTeamList));
        }
        if(fCustom != null){
            qFilterList.add(new QFilter("yrpg_cus","=",fCustom.getPkValue()));
        }
        if(fProvincialCompany != null){
            qFilterList.add(new QFilter("yrpg_org","=",fProvincialCompany.getPkValue()));
        }
        // From here on the conditions do not depend on the report filter. They keep lines not
        // flagged by yrpg_cant_offsetsign, of invoice type ZERO or THREE, with positive price and
        // quantity, and exclude the listed sales team, order type and order company values.
        qFilterList.add(new QFilter("yrpg_cant_offsetsign","=",false));
        qFilterList.add(new QFilter("yrpg_invoice_type_c","in",new String[]{InvoiceTypeEnum.ZERO.getKey(),InvoiceTypeEnum.THREE.getKey()}));
        qFilterList.add(new QFilter("yrpg_price",">",0));
        qFilterList.add(new QFilter("yrpg_qty",">",0));
        qFilterList.add(new QFilter("yrpg_sale_team","!=","17"));
        qFilterList.add(new QFilter("yrpg_ordertype","!=","CV"));
        List<String> orderCompanyList = new ArrayList<>();
        orderCompanyList.add("09960");
        orderCompanyList.add("09970");
        orderCompanyList.add("09980");
        orderCompanyList.add("09990");

        qFilterList.add(new QFilter("yrpg_ordercompany","not in",orderCompanyList));
        return qFilterList;
    }

    /**
     * 查询开票数据，匹配可抵消单价并计算可冲红金额
     * @param filters
     * @return
     */
    private DataSet getResultDataSet(List<QFilter> filters) {

        // 引用的目标单据实体
        final String targetBillEntity = "yrpg_invoice_account";

        // These aliases set the column names used by the rest of the method and by the header
        // filters. For example, yrpg_accounting_date becomes yrpg_invoice_date, and the sales team
        // id and goods trade code are kept as separate columns for the price joins.
        String selectFields = "yrpg_accounting_date as yrpg_invoice_date, " +
            "yrpg_period.name as yrpg_period, " +
            "yrpg_compmany, " +
            "yrpg_compmany.name as yrpg_company, " +
            "yrpg_sales_team as yrpg_sales_team_id, " +
            "yrpg_sales_team.name as yrpg_sales_team, " +
            "yrpg_cus, " +
            "yrpg_cus.name as yrpg_custom, " +
            "yrpg_org, " +
            "yrpg_org.name as yrpg_provincial_company, " +
            "yrpg_goods, " +
            "yrpg_goods.name yrpg_goods_name, " +
            "yrpg_goods.trade_code yrpg_goods_trade_code, " +
            "yrpg_price, " +
            "yrpg_invoice_num, " +
            "billno, " +
            "yrpg_qty";

        //获取开票单据的数据集
        DataSet dataSet = RMAlgoQuery.queryDataSet(targetBillEntity, selectFields, filters.toArray(new QFilter[0]), null);

        //专区价
        DynamicObject expPriceType = BusinessDataServiceHelper.loadSingle("yrpg_exp_price_type", new QFilter("number", "=", ExpPriceTypeEnum.TWO.getKey()).toArray());
        //营销区域价
        DynamicObject expPriceAllType = BusinessDataServiceHelper.loadSingle("yrpg_exp_price_type", new QFilter("number", "=", ExpPriceTypeEnum.THREE.getKey()).toArray());
        //营销客户价
        DynamicObject expPriceCusType = BusinessDataServiceHelper.loadSingle("yrpg_exp_price_type", new QFilter("number", "=", ExpPriceTypeEnum.FOUR.getKey()).toArray());

        // The price list query is limited to the three price types loaded above by number.
        QFilter qFilter = new QFilter("yrpg_pricetype", "in", new Object[]{expPriceType.getPkValue(), expPriceAllType.getPkValue(),expPriceCusType.getPkValue()});

        // 取当天时间，去掉时分秒
        Date nowDate = GetDateUtils.toDayStart(new Date());
        // A price entry counts only if today, cut to the start of the day, lies between its start
        // and end dates, both inclusive.
        qFilter = qFilter.and("yrpg_entryentity1.yrpg_startdate", "<=", nowDate);
        qFilter = qFilter.and("yrpg_entryentity1.yrpg_enddate", ">=", nowDate);
        qFilter.and("status", "=", StatusEnum.C.getKey());
        qFilter.and("enable", "=", EnableEnum.A.getKey());
        // Each join takes only this entry yrpg_price, renamed yrpg_can_offset_price, so the
        // invoice line keeps its own yrpg_price. The customer is aliased customer to serve as the
        // join key.
        String yrpgExpPricelistSelect = "yrpg_pricetype.number as yrpg_pricetype," +
            "yrpg_entryentity1.yrpg_price as yrpg_price," +
            "yrpg_entryentity1.yrpg_provcompany as yrpg_provcompany," +
            "yrpg_entryentity1.yrpg_mkt_goods.trade_code as yrpg_mkt_goods," +
            "yrpg_entryentity1.yrpg_salesteam as yrpg_salesteam," +
            "yrpg_entryentity1.yrpg_customer as customer";
        //获取专区价列表
        DataSet expPriceList = RMAlgoQuery.queryDataSet("yrpg_exp_pricelist", yrpgExpPricelistSelect, new QFilter[]{qFilter}, null);

        // The single price list result is split by price type number into the three candidate
        // tables used in the matching cascade.
        DataSet expPrice = expPriceList.filter("yrpg_pricetype = '" + ExpPriceTypeEnum.TWO.getKey() + "'");
        DataSet expPriceAll = expPriceList.filter("yrpg_pricetype = '" + ExpPriceTypeEnum.THREE.getKey() + "'");
        DataSet expPriceCus = expPriceList.filter("yrpg_pricetype = '" + ExpPriceTypeEnum.FOUR.getKey() + "'");

        //寻找营销客户价中能抵消红冲金额的数据 匹配条件：客户，销售团队，省区，产品一致
        dataSet = dataSet.leftJoin(expPriceCus).on("yrpg_cus", "customer").on("yrpg_sales_team_id", "yrpg_salesteam").on("yrpg_org", "yrpg_provcompany").on("yrpg_goods_trade_code", "yrpg_mkt_goods")
            .select(dataSet.getRowMeta().getFieldNames(), new String[]{"yrpg_price as yrpg_can_offset_price"}).finish();
        // Rows the customer price left unmatched have a null offset price and are split off.
        // Matched rows are not joined again, so a customer price wins over the other two.
        DataSet noCustomerPriceRows = dataSet.filter("yrpg_can_offset_price == null");
        // 过滤掉已匹配到金额的数据
        dataSet = dataSet.filter("yrpg_can_offset_price != null");
        // The null column is dropped before the next join, which adds yrpg_can_offset_price
        // afresh.
        noCustomerPriceRows = noCustomerPriceRows.removeFields(new String[]{"yrpg_can_offset_price"});
        //寻找专区价中能抵消红冲金额的数据 专区价匹配条件：省区，产品一致
        noCustomerPriceRows = noCustomerPriceRows.leftJoin(expPrice).on("yrpg_org", "yrpg_provcompany").on("yrpg_goods_trade_code", "yrpg_mkt_goods")
            .select(noCustomerPriceRows.getRowMeta().getFieldNames(), new String[]{"yrpg_price as yrpg_can_offset_price"}).finish();
        // The result holds the customer-matched rows plus the rows now joined to the TWO price by
        // province and goods; rows still null go on to the next step.
        dataSet = dataSet.union(noCustomerPriceRows);
        //寻找营销区域价中能抵消红冲金额的数据  营销区域价匹配条件：销售团队，产品一致
        DataSet noZonePriceRows = dataSet.filter("yrpg_can_offset_price == null");
        dataSet = dataSet.filter("yrpg_can_offset_price != null");
        noZonePriceRows = noZonePriceRows.removeFields(new String[]{"yrpg_can_offset_price"});
        // The last fallback matches only by sales team and goods.
        noZonePriceRows = noZonePriceRows.leftJoin(expPriceAll).on("yrpg_sales_team_id", "yrpg_salesteam").on("yrpg_goods_trade_code", "yrpg_mkt_goods")
            .select(noZonePriceRows.getRowMeta().getFieldNames(), new String[]{"yrpg_price as yrpg_can_offset_price"}).finish();
        dataSet = dataSet.union(noZonePriceRows);
        // Rows with no price in any of the three tables get an offset price of 0, and the > 0
        // check below drops them, so only lines with a positive found price remain.
        dataSet = dataSet.updateField("yrpg_can_offset_price", "case when yrpg_can_offset_price = null then 0 else yrpg_can_offset_price end");
        // 过滤能抵消的金额大于0的
        dataSet = dataSet.filter("yrpg_can_offset_price != null");


        // Example: price 10.5, offset 10 and quantity 4 pass the 0.001 check and give
        // yrpg_can_be_red (10.5 - 10) * 4 = 2. An offset of 10.4995 leaves 0.0005, so that row is
        // dropped.
        dataSet = dataSet.filter("yrpg_can_offset_price > 0");

        // 其中发货单价-核算可抵消单价<0.001的数据不显示
        dataSet = dataSet.filter("(yrpg_price-yrpg_can_offset_price)>=0.001");

        //计算表单中可冲红金额(发货单价  -核算可抵消单价)*数量
        dataSet = dataSet.addField("(yrpg_price-yrpg_can_offset_price)*yrpg_qty", "yrpg_can_be_red");

        // 分组汇总
        dataSet = dataSet.groupBy(new String[]{"yrpg_invoice_date",
            "yrpg_period",
            "yrpg_compmany",
            "yrpg_company",
            "yrpg_sales_team_id",
            "yrpg_sales_team",
            "yrpg_cus",
            "yrpg_custom",
            "yrpg_price",
            "yrpg_provincial_company",
            "yrpg_can_offset_price",
            "yrpg_invoice_num",
            "billno",
            "yrpg_goods_name",
            "yrpg_goods_trade_code",

        })
            .sum("yrpg_can_be_red")
            .sum("yrpg_qty")
            .finish();

        // The returned columns are the grouping fields plus the summed yrpg_can_be_red and
        // yrpg_qty; id columns not grouped, such as yrpg_org and yrpg_goods, are not carried over.
        return dataSet;
    }

    /**
     * 字段集合
     * @return
     */
    private List<String> columnsCollection(){
        // Lists the result columns a header filter may apply to, and each name must match a column
        // of the grouped result. For example, yrpg_can_be_red and yrpg_qty are the summed fields.
        List<String> columns = new ArrayList<>();
        columns.add("yrpg_invoice_date");
        columns.add("yrpg_period");
        columns.add("yrpg_company");
        columns.add("yrpg_sales_team");
        columns.add("yrpg_custom");
        columns.add("yrpg_provincial_company");
        columns.add("yrpg_can_be_red");
        columns.add("yrpg_can_offset_price");
        columns.add("yrpg_price");
        columns.add("yrpg_qty");
        columns.add("billno");
        columns.add("yrpg_invoice_num");
        columns.add("yrpg_goods_name");
        columns.add("yrpg_goods_trade_code");

        return columns;
    }



}
