/*
 * Fills the offset price on invoice account rows from the price list in two passes. updateInvoice
 * looks up prices by organization and goods and writes matched prices straight to the table by
 * batch SQL. Invoices that found no price entry at all go to againUpdateInvoice, which repeats the
 * lookup by sales team and goods and returns the ids still without one. A price entry counts only
 * when the invoice date lies inside its start and end dates.
 */
package yrpg.gmscm.rc.rcd.apply.integservice;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

import yrpg.gmscm.rc.rcd.core.DBRoute;
import yrpg.gmscm.rc.rcd.enumerate.ExpPriceTypeEnum;

public class UpdateInvoiceAmountIntegService {

    /**
     * Looks up the price type whose number is the key of ExpPriceTypeEnum.TWO, then returns price
     * list entries of that type whose company and goods are in the given sets. The type row is
     * read with next(), so the code expects that type to exist.
     */
    public DataSet getExpPrice(Set<Long> orgSet,Set<Long> goodsSet){

        QFilter qFilterExpPriceType = new QFilter("number","=", ExpPriceTypeEnum.TWO.getKey());
        DataSet priceTypeData = RMAlgoQuery.queryDataSet("yrpg_exp_price_type","id",qFilterExpPriceType.toArray(),null);
        Long priceType = priceTypeData.next().getLong("id");

        QFilter qFilterPriceList = new QFilter("yrpg_pricetype","=",priceType);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_provcompany","in",orgSet);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_mkt_goods","in",goodsSet);

        DataSet priceData = RMAlgoQuery.queryDataSet("yrpg_exp_pricelist",
                "yrpg_entryentity1.yrpg_provcompany,yrpg_entryentity1.yrpg_mkt_goods,yrpg_entryentity1.yrpg_price,yrpg_entryentity1.yrpg_startdate,yrpg_entryentity1.yrpg_enddate",
                qFilterPriceList.toArray(),null);

        return priceData;
    }

    /**
     * Sales-team counterpart of getExpPrice: price list entries of the type whose number is the
     * key of ExpPriceTypeEnum.THREE, whose sales team and goods are in the given sets.
     */
    public DataSet getExpPriceTwo(Set<Long> salesTeam,Set<Long> goodsSet){

        QFilter qFilterExpPriceType = new QFilter("number","=", ExpPriceTypeEnum.THREE.getKey());
        DataSet priceTypeData = RMAlgoQuery.queryDataSet("yrpg_exp_price_type","id",qFilterExpPriceType.toArray(),null);
        Long priceType = priceTypeData.next().getLong("id");

        QFilter qFilterPriceList = new QFilter("yrpg_pricetype","=",priceType);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_salesteam","in",salesTeam);
        qFilterPriceList.and("yrpg_entryentity1.yrpg_mkt_goods","in",goodsSet);

        DataSet priceData = RMAlgoQuery.queryDataSet("yrpg_exp_pricelist",
                "yrpg_entryentity1.yrpg_salesteam,yrpg_entryentity1.yrpg_mkt_goods,yrpg_entryentity1.yrpg_price,yrpg_entryentity1.yrpg_startdate,yrpg_entryentity1.yrpg_enddate",
                qFilterPriceList.toArray(),null);

        return priceData;
    }

    /**
     * Returns false only for an empty bill number list; otherwise true once both passes ran,
     * whether or not every invoice got a price.
     */
    public Boolean updateInvoice(List<String> invoiceBillno){

        Boolean success = false;

        if (invoiceBillno.size() !=0 ){
            QFilter qFilterInvoice = new QFilter("billno","in",invoiceBillno);
            DataSet invoiceData = RMAlgoQuery.queryDataSet("yrpg_invoice_account",
                    "id,billno,yrpg_org,yrpg_goods,yrpg_invoice_date", qFilterInvoice.toArray(),null);

            Set<Long> orgSet = new HashSet<>();
            Set<Long> goodsSet = new HashSet<>();
            // A copy is iterated because iterating a DataSet consumes it, and invoiceData is
            // still needed for the join below.
            for(Row row : invoiceData.copy()){
                orgSet.add(row.getLong("yrpg_org"));
                goodsSet.add(row.getLong("yrpg_goods"));
            }

            DataSet expPriceData = getExpPrice(orgSet,goodsSet);

            // The left join keeps every invoice; an invoice whose org and goods match two price
            // entries comes out as two rows, one per entry, each with that entry's price and
            // dates.
            invoiceData = invoiceData.leftJoin(expPriceData)
                    .on("yrpg_org","yrpg_entryentity1.yrpg_provcompany")
                    .on("yrpg_goods","yrpg_entryentity1.yrpg_mkt_goods")
                    .select(invoiceData.getRowMeta().getFieldNames(),
                            new String[]{"yrpg_entryentity1.yrpg_price","yrpg_entryentity1.yrpg_startdate","yrpg_entryentity1.yrpg_enddate"})
                    .finish();

            // A null price means no entry exists for that org and goods pair, and those rows go to
            // the second pass. Rows with a price but a date outside its range are dropped below
            // and reach neither pass.
            DataSet dataSetPriceIsNotNull = invoiceData.copy().filter("yrpg_entryentity1.yrpg_price != null");
            DataSet dataSetPriceIsNull = invoiceData.filter("yrpg_entryentity1.yrpg_price = null");

            // Both bounds are inclusive, so an invoice dated on an entry's start or end date still
            // takes that entry's price.
            dataSetPriceIsNotNull = dataSetPriceIsNotNull.filter("yrpg_entryentity1.yrpg_startdate <= yrpg_invoice_date");
            dataSetPriceIsNotNull = dataSetPriceIsNotNull.filter("yrpg_entryentity1.yrpg_enddate >= yrpg_invoice_date");

            List<Object[]> updateData = new ArrayList<>();
            for (Row row : dataSetPriceIsNotNull){

                Object[] objects = {
                        row.getBigDecimal("yrpg_entryentity1.yrpg_price"),
                        row.getLong("id")};
                updateData.add(objects);
            }

            // Writes fk_yrpg_can_offset_price by fid through the rc database route, outside the
            // business save. If several entries fit one invoice, the same fid is updated several
            // times and the last row in batch order wins.
            if (!updateData.isEmpty()){
                DB.executeBatch(
                        DBRoute.rcDbRoute(),
                        "UPDATE tk_yrpg_invoice_account_l SET fk_yrpg_can_offset_price = ?  WHERE fid = ?",
                        updateData
                );
            }

            // Ids with no price entry for their org and goods, retried by sales team.
            List<Long> needAgainUpdate = new ArrayList<>();
            for (Row row : dataSetPriceIsNull){
                needAgainUpdate.add(row.getLong("id"));
            }

            againUpdateInvoice(needAgainUpdate);
            success = true;
        }
        return success;
    }

    /**
     * Same join, null split, date filter and batch update as updateInvoice, keyed on
     * yrpg_sales_team instead of yrpg_org.
     */
    public List<Long> againUpdateInvoice(List<Long> notUpdateData){

        List<Long> notSucsessIds = new ArrayList<>();

        QFilter qFilterInvoice = new QFilter("id","in",notUpdateData);
        DataSet invoiceData = RMAlgoQuery.queryDataSet("yrpg_invoice_account",
                "id,billno,yrpg_sales_team,yrpg_goods,yrpg_invoice_date", qFilterInvoice.toArray(),null);

        Set<Long> salesTeam = new HashSet<>();
        Set<Long> goodsSet = new HashSet<>();
        for(Row row : invoiceData.copy()){
            salesTeam.add(row.getLong("yrpg_sales_team"));
            goodsSet.add(row.getLong("yrpg_goods"));
        }

        DataSet expPriceData = getExpPriceTwo(salesTeam,goodsSet);

        invoiceData = invoiceData.leftJoin(expPriceData)
                .on("yrpg_sales_team","yrpg_entryentity1.yrpg_salesteam")
                .on("yrpg_goods","yrpg_entryentity1.yrpg_mkt_goods")
                .select(invoiceData.getRowMeta().getFieldNames(),
                        new String[]{"yrpg_entryentity1.yrpg_price","yrpg_entryentity1.yrpg_startdate","yrpg_entryentity1.yrpg_enddate"}).finish();

        DataSet dataSetPriceIsNotNull = invoiceData.copy().filter("yrpg_entryentity1.yrpg_price != null");
        DataSet dataSetPriceIsNull = invoiceData.filter("yrpg_entryentity1.yrpg_price = null");

        dataSetPriceIsNotNull = dataSetPriceIsNotNull.filter("yrpg_entryentity1.yrpg_startdate <= yrpg_invoice_date");
        dataSetPriceIsNotNull = dataSetPriceIsNotNull.filter("yrpg_entryentity1.yrpg_enddate >= yrpg_invoice_date");

        List<Object[]> updateData = new ArrayList<>();
        for (Row row : dataSetPriceIsNotNull){

            Object[] objects = {
                    row.getBigDecimal("yrpg_entryentity1.yrpg_price"),
                    row.getLong("id")};
            updateData.add(objects);
        }

        if (!updateData.isEmpty()){
            DB.executeBatch(
                    DBRoute.rcDbRoute(),
                    "UPDATE tk_yrpg_invoice_account_l SET fk_yrpg_can_offset_price = ?  WHERE fid = ?",
                    updateData
            );
        }

        // Only null-price rows are returned; rows whose entries exist but are out of date range
        // are neither updated nor returned.
        for (Row row : dataSetPriceIsNull){
            notSucsessIds.add(row.getLong("id"));
        }

        return notSucsessIds;
    }

}
