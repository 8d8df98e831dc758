/*
 * Finds a unit price for each receivable bill number in "yrpg_invoice_account" by matching it
 * against "yrpg_exp_pricelist" in three stages. updateInvoiceNew matches on org, goods trade code,
 * customer and sales team with price type FOUR. Bills with no price go to updateInvoice, which
 * matches on org and goods with type TWO. Bills still without a price go to againUpdateInvoice,
 * which matches on sales team and goods with type THREE, and any bill left unmatched gets zero.
 * Each stage looks only at price lists with status C and enable A whose entry date window includes
 * today. Each stage adds its fallback results to its own map with putAll, keyed by bill number.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

import yrpg.gmscm.rc.rcd.enumerate.EnableEnum;
import yrpg.gmscm.rc.rcd.enumerate.ExpPriceTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;

//写单价
public class InvoicePriceGetFormPlugin {
    //获取组织,产品,客户,销售战队集合,获取price数据
    public DataSet getExpPriceNew(Set<Long> orgSet, Set<String> goodsSet, Set<Long> customerSet, Set<Long> saleTeams) {
        // The price-type code is turned into its record id first, because the price list refers to
        // the type by id.
        Long priceType = getExpPriceTypeData(ExpPriceTypeEnum.FOUR.getKey());
        QFilter qFilterPriceList = new QFilter("yrpg_pricetype", "=", priceType);
        // The "in" filters take the whole sets collected from the bills, so they can return more
        // entries than a bill needs; the left join in the caller keeps only exact key
        // combinations.
        qFilterPriceList.and("yrpg_entryentity1.yrpg_provcompany", "in", orgSet);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_mkt_goods.trade_code", "in", goodsSet);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_customer", "in", customerSet);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_salesteam", "in", saleTeams);

        qFilterPriceList.and("status", "=", StatusEnum.C.getKey());
        qFilterPriceList.and("enable", "=", EnableEnum.A.getKey());
        // LocalDate.now uses the server's default time zone, and both ends of the window are
        // inclusive.
        LocalDate currentDate = LocalDate.now();
        qFilterPriceList.and("yrpg_entryentity1.yrpg_startdate", "<=", currentDate);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_enddate", ">=", currentDate);
        // The DataSet is returned open, and the caller closes it after the join.
        DataSet priceData = RMAlgoQuery.queryDataSet("yrpg_exp_pricelist",
                "yrpg_entryentity1.yrpg_provcompany,yrpg_entryentity1.yrpg_mkt_goods.trade_code,yrpg_entryentity1.yrpg_price," +
                        "yrpg_entryentity1.yrpg_startdate,yrpg_entryentity1.yrpg_customer,yrpg_entryentity1.yrpg_enddate,yrpg_entryentity1.yrpg_salesteam",
                qFilterPriceList.toArray(), null);
        return priceData;
    }
    //获取组织,产品集合,获取price数据
    public DataSet getExpPrice(Set<Long> orgSet, Set<String> goodsSet) {
        // Type TWO lists are matched only by org and goods, with no customer or sales team filter.
        Long priceType = getExpPriceTypeData(ExpPriceTypeEnum.TWO.getKey());
        QFilter qFilterPriceList = new QFilter("yrpg_pricetype", "=", priceType);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_provcompany", "in", orgSet);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_mkt_goods.trade_code", "in", goodsSet);
        qFilterPriceList.and("status", "=", StatusEnum.C.getKey());
        qFilterPriceList.and("enable", "=", EnableEnum.A.getKey());
        LocalDate currentDate = LocalDate.now();
        qFilterPriceList.and("yrpg_entryentity1.yrpg_startdate", "<=", currentDate);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_enddate", ">=", currentDate);
        DataSet priceData = RMAlgoQuery.queryDataSet("yrpg_exp_pricelist",
                "yrpg_entryentity1.yrpg_provcompany,yrpg_entryentity1.yrpg_mkt_goods.trade_code,yrpg_entryentity1.yrpg_price," +
                        "yrpg_entryentity1.yrpg_startdate,yrpg_entryentity1.yrpg_enddate",
                qFilterPriceList.toArray(), null);
        return priceData;
    }

    //获取销售战队,产品集合,获取price数据
    public DataSet getExpPriceTwo(Set<Long> salesTeam, Set<String> goodsSet) {
        Long priceType = getExpPriceTypeData(ExpPriceTypeEnum.THREE.getKey());
        // This stage has no org filter; matching is by sales team and goods only, with price type
        // THREE.
        QFilter qFilterPriceList = new QFilter("yrpg_entryentity1.yrpg_salesteam", "in", salesTeam);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_mkt_goods.trade_code", "in", goodsSet);
        qFilterPriceList.and("yrpg_pricetype", "=", priceType);

        qFilterPriceList.and("status", "=", StatusEnum.C.getKey());
        qFilterPriceList.and("enable", "=", EnableEnum.A.getKey());
        LocalDate currentDate = LocalDate.now();
        qFilterPriceList.and("yrpg_entryentity1.yrpg_startdate", "<=", currentDate);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_enddate", ">=", currentDate);
        DataSet priceData = RMAlgoQuery.queryDataSet("yrpg_exp_pricelist",
                "yrpg_entryentity1.yrpg_salesteam,yrpg_entryentity1.yrpg_mkt_goods.trade_code,yrpg_entryentity1.yrpg_price," +
                        "yrpg_entryentity1.yrpg_startdate,yrpg_entryentity1.yrpg_enddate",
                qFilterPriceList.toArray(), null);
        return priceData;
    }
    //更新应收单价-------先按组织/产品/客户/销售战队取价,如果没有数据,再继续按组织/产品取价
    public Map<String, BigDecimal> updateInvoiceNew(List<String> invoiceBillno) {

        // An empty bill list returns an empty map without any query.
        Map<String, BigDecimal> resultdata = new HashMap<>();
        if (invoiceBillno.size() != 0) {
            //获取应收单
            QFilter qFilterInvoice = new QFilter("billno", "in", invoiceBillno);
            DataSet invoiceData = RMAlgoQuery.queryDataSet("yrpg_invoice_account",
                    "id,billno,yrpg_org,yrpg_sales_team,yrpg_goods.trade_code,yrpg_invoice_date,yrpg_cusid", qFilterInvoice.toArray(), null);
            //存入组织/产品/开票客户/销售战队
            Set<Long> orgSet = new HashSet<>();
            Set<String> goodsSet = new HashSet<>();
            Set<Long> customerSet = new HashSet<>();
            Set<Long> saleTeams = new HashSet<>();
            // The loop reads a copy so that invoiceData itself is still available for the join
            // below.
            for (Row row : invoiceData.copy()) {
                orgSet.add(row.getLong("yrpg_org"));
                goodsSet.add(row.getString("yrpg_goods.trade_code"));
                customerSet.add(row.getLong("yrpg_cusid"));
                saleTeams.add(row.getLong("yrpg_sales_team"));
            }
            //获取结算价(外采价格)数据
            DataSet expPriceData = getExpPriceNew(orgSet, goodsSet, customerSet, saleTeams);
            //关联填充
            invoiceData = invoiceData.leftJoin(expPriceData).on("yrpg_org", "yrpg_entryentity1.yrpg_provcompany")
                    .on("yrpg_goods.trade_code", "yrpg_entryentity1.yrpg_mkt_goods.trade_code")
                    .on("yrpg_cusid", "yrpg_entryentity1.yrpg_customer")
                    .on("yrpg_sales_team","yrpg_entryentity1.yrpg_salesteam")
                    .select(invoiceData.getRowMeta().getFieldNames(),
                            new String[]{"yrpg_entryentity1.yrpg_price as price", "yrpg_entryentity1.yrpg_startdate as startdate", "yrpg_entryentity1.yrpg_enddate as enddate"})
                    .finish();
            // The not-null branch is filtered from a copy, and the null branch from invoiceData
            // itself, so both read the same joined rows.
            DataSet dataSetPriceIsNotNull = invoiceData.copy().filter("price != null");
            DataSet dataSetPriceIsNull = invoiceData.filter("price = null");
            for (Row row : dataSetPriceIsNotNull) {
                resultdata.put(row.getString("billno"), row.getBigDecimal("price"));
            }
            //price为空
            List<String> needAgainUpdate = new ArrayList<>();
            for (Row row : dataSetPriceIsNull) {
                needAgainUpdate.add(row.getString("billno"));
            }
            // All four DataSets are closed before the next stage opens its own.
            dataSetPriceIsNotNull.close();
            dataSetPriceIsNull.close();
            invoiceData.close();
            expPriceData.close();
            //未取到价格的继续按组织/产品取价
            Map<String, BigDecimal> fallbackPrices = updateInvoice(needAgainUpdate);
            resultdata.putAll(fallbackPrices);
        }
        return resultdata;
    }
    //更新应收单价-------先按组织/产品取价,如果没有数据,再继续按销售战队/产品取价
    public Map<String, BigDecimal> updateInvoice(List<String> invoiceBillno) {

        Map<String, BigDecimal> resultdata = new HashMap<>();
        // An empty list skips the query, so no bills are passed to againUpdateInvoice in that
        // case.
        if (invoiceBillno.size() != 0) {
            //获取应收单
            QFilter qFilterInvoice = new QFilter("billno", "in", invoiceBillno);
            DataSet invoiceData = RMAlgoQuery.queryDataSet("yrpg_invoice_account",
                    "id,billno,yrpg_org,yrpg_goods.trade_code,yrpg_invoice_date", qFilterInvoice.toArray(), null);
            //存入组织/产品
            Set<Long> orgSet = new HashSet<>();
            Set<String> goodsSet = new HashSet<>();
            for (Row row : invoiceData.copy()) {
                orgSet.add(row.getLong("yrpg_org"));
                goodsSet.add(row.getString("yrpg_goods.trade_code"));
            }
            //获取结算价(外采价格)数据
            DataSet expPriceData = getExpPrice(orgSet, goodsSet);

            // Here the join uses only org and goods, so one entry can price many customers' bills.
            invoiceData = invoiceData.leftJoin(expPriceData).on("yrpg_org", "yrpg_entryentity1.yrpg_provcompany")
                    .on("yrpg_goods.trade_code", "yrpg_entryentity1.yrpg_mkt_goods.trade_code")
                    .select(invoiceData.getRowMeta().getFieldNames(),
                            new String[]{"yrpg_entryentity1.yrpg_price as price", "yrpg_entryentity1.yrpg_startdate as startdate", "yrpg_entryentity1.yrpg_enddate as enddate"})
                    .finish();
            DataSet dataSetPriceIsNotNull = invoiceData.copy().filter("price != null");
            DataSet dataSetPriceIsNull = invoiceData.filter("price = null");
            for (Row row : dataSetPriceIsNotNull) {
                resultdata.put(row.getString("billno"), row.getBigDecimal("price"));
            }
            //price为空
            List<String> needAgainUpdate = new ArrayList<>();
            for (Row row : dataSetPriceIsNull) {
                needAgainUpdate.add(row.getString("billno"));
            }
            dataSetPriceIsNotNull.close();
            dataSetPriceIsNull.close();
            invoiceData.close();
            expPriceData.close();
            //未取到价格的继续按销售战队/产品取价
            Map<String, BigDecimal> fallbackPrices = againUpdateInvoice(needAgainUpdate);
            resultdata.putAll(fallbackPrices);
        }
        return resultdata;
    }

    //再更新一次----不成功为零
    public Map<String, BigDecimal> againUpdateInvoice(List<String> billno) {
        // Unlike the two earlier stages, this method does not check for an empty bill list before
        // querying.
        Map<String, BigDecimal> priceByBillno = new HashMap<>();
        QFilter qFilterInvoice = new QFilter("billno", "in",billno);
        DataSet invoiceData = RMAlgoQuery.queryDataSet("yrpg_invoice_account",
                "id,billno,yrpg_sales_team,yrpg_goods.trade_code,yrpg_invoice_date", qFilterInvoice.toArray(), null);
        Set<Long> salesTeam = new HashSet<>();
        Set<String> goodsSet = new HashSet<>();
        // The copy keeps invoiceData for the join, the same way as in the earlier stages.
        for (Row row : invoiceData.copy()) {
            salesTeam.add(row.getLong("yrpg_sales_team"));
            goodsSet.add(row.getString("yrpg_goods.trade_code"));
        }
        //获取结算价数据
        DataSet expPriceData = getExpPriceTwo(salesTeam, goodsSet);

        // The last join matches on sales team and goods only.
        invoiceData = invoiceData.leftJoin(expPriceData).on("yrpg_sales_team", "yrpg_entryentity1.yrpg_salesteam")
                .on("yrpg_goods.trade_code", "yrpg_entryentity1.yrpg_mkt_goods.trade_code")
                .select(invoiceData.getRowMeta().getFieldNames(),
                        new String[]{"yrpg_entryentity1.yrpg_price as price", "yrpg_entryentity1.yrpg_startdate as startdate", "yrpg_entryentity1.yrpg_enddate as enddate"})
                .finish();
        DataSet dataSetPriceIsNotNull = invoiceData.copy().filter("price != null");
        DataSet dataSetPriceIsNull = invoiceData.filter("price == null");
        for (Row row : dataSetPriceIsNotNull) {
            priceByBillno.put(row.getString("billno"), row.getBigDecimal("price"));
        }
        for (Row row : dataSetPriceIsNull) {
            // A bill with no price row in this stage is mapped to BigDecimal.ZERO, so it always
            // appears in the result.
            priceByBillno.put(row.getString("billno"), BigDecimal.ZERO);
        }
        dataSetPriceIsNotNull.close();
        dataSetPriceIsNull.close();
        invoiceData.close();
        expPriceData.close();
        return priceByBillno;
    }

    //获取数据id
    public Long getExpPriceTypeData(String priceTypeCode) {
        QFilter qFilterExpPriceType = new QFilter("number", "=", priceTypeCode);
        DataSet priceTypeData = RMAlgoQuery.queryDataSet("yrpg_exp_price_type",
                "id", qFilterExpPriceType.toArray(), null);
        // Only the first row is read, and next is called without checking for a row, so the code
        // expects the type number to exist.
        Long priceType = priceTypeData.next().getLong("id");
        priceTypeData.close();
        return priceType;
    }
}
