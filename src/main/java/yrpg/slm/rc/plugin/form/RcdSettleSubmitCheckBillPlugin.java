/*
 * On the submit toolbar click, rebuilds two summary entries of the bill from its detail entry and
 * then saves the bill. The goods entry is totalled per material, and the customer-merge entry per
 * dealer and customer pair. Each summary row carries the three amounts rm_the_apply_rc, rm_cite_rc
 * and rm_after_pay_rc. Existing summary rows are refreshed first; then detail rows that no summary
 * row covers are grouped into new rows. Summary rows are never removed, so one that no detail
 * matches is kept with zero totals.
 */
package yrpg.slm.rc.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

 public class RcdSettleSubmitCheckBillPlugin extends AbstractBillPlugIn implements Plugin {

    /**
     * Registers this plugin as the click listener of the tbmain toolbar; without it, itemClick
     * would not receive clicks from that toolbar.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the bar_submit item is handled; every other toolbar item passes through after the
        // base call.
        if ("bar_submit".equals(itemKey)) {

            // All three collections are children of the model's data entity, so the set and addNew
            // calls below change the same bill that is saved at the end.
            DynamicObject bill = this.getModel().getDataEntity();
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection goods = bill.getDynamicObjectCollection("rm_rcd_settle_ask_goods");
            DynamicObjectCollection custs = bill.getDynamicObjectCollection("yrpg_rm_cust_merge_co");

            // First pass: each existing goods row gets its totals recomputed from zero over all
            // details. Example: two details of material M with apply amounts 5 and 7 give the M
            // row 12, whatever it held before.
            for (DynamicObject good : goods) {
                BigDecimal goodApplyAmount = new BigDecimal(0);
                BigDecimal goodCiteAmount = new BigDecimal(0);
                BigDecimal goodPaidAmount = new BigDecimal(0);
                for (DynamicObject detail : entryentity) {
                    // A goods row matches details by material primary key; a detail without a
                    // material is skipped, a goods row without one makes getPkValue throw here.
                    if (detail.getDynamicObject("rm_materialid") != null && good.getDynamicObject("rm_materialid_a").getPkValue().equals(detail.getDynamicObject("rm_materialid").getPkValue())) {
                        goodApplyAmount = goodApplyAmount.add(detail.getBigDecimal("rm_the_apply_rc"));
                        goodCiteAmount = goodCiteAmount.add(detail.getBigDecimal("rm_cite_rc"));
                        goodPaidAmount = goodPaidAmount.add(detail.getBigDecimal("rm_after_pay_rc"));
                    }
                }
                good.set("rm_the_apply_rc_a", goodApplyAmount);
                good.set("rm_cite_rc_a", goodCiteAmount);
                good.set("rm_after_pay_rc_a", goodPaidAmount);
            }
            for (DynamicObject cust : custs) {
                BigDecimal custApplyAmount = new BigDecimal(0);
                BigDecimal custCiteAmount = new BigDecimal(0);
                BigDecimal custPaidAmount = new BigDecimal(0);
                // A missing dealer or customer is keyed as the text null, so a summary row and a
                // detail that both lack the same reference still match; both keys must match for
                // the detail to count.
                String custDealerKey = cust.getDynamicObject("yrpg_dealer_base") == null ? "null" : cust.getDynamicObject("yrpg_dealer_base").getPkValue().toString();
                String custCustomerKey = cust.getDynamicObject("yrpg_result_base") == null ? "null" : cust.getDynamicObject("yrpg_result_base").getPkValue().toString();
                for (DynamicObject detail : entryentity) {
                    String detailDealerKey = detail.getDynamicObject("rm_dealer") == null ? "null" : detail.getDynamicObject("rm_dealer").getPkValue().toString();
                    String detailCustomerKey = detail.getDynamicObject("rm_customerid") == null ? "null" : detail.getDynamicObject("rm_customerid").getPkValue().toString();
                    if (custDealerKey.equals(detailDealerKey) && custCustomerKey.equals(detailCustomerKey)) {
                        custApplyAmount = custApplyAmount.add(detail.getBigDecimal("rm_the_apply_rc"));
                        custCiteAmount = custCiteAmount.add(detail.getBigDecimal("rm_cite_rc"));
                        custPaidAmount = custPaidAmount.add(detail.getBigDecimal("rm_after_pay_rc"));
                    }
                }
                cust.set("yrpg_apply_mer", custApplyAmount);
                cust.set("yrpg_result", custCiteAmount);
                cust.set("yrpg_pay_merge", custPaidAmount);
            }

            // Second pass: collects the details that no existing summary row covers, checked
            // against the collections as they are before any new row is added.
            List<DynamicObject> goodNewList = new ArrayList<>();
            List<DynamicObject> custNewList = new ArrayList<>();
            for (DynamicObject detail : entryentity) {
                boolean isGoodNew = true;
                for (DynamicObject good : goods) {
                    if (detail.getDynamicObject("rm_materialid") != null && good.getDynamicObject("rm_materialid_a").getPkValue().equals(detail.getDynamicObject("rm_materialid").getPkValue())) {
                        isGoodNew = false;
                    }
                }
                // A detail without a material is also listed here, since no goods row can match
                // it; it is filtered out when the new rows are built.
                if (isGoodNew)
                    goodNewList.add(detail);
                boolean isCustNew = true;
                String detailDealerKey = detail.getDynamicObject("rm_dealer") == null ? "null" : detail.getDynamicObject("rm_dealer").getPkValue().toString();
                String detailCustomerKey = detail.getDynamicObject("rm_customerid") == null ? "null" : detail.getDynamicObject("rm_customerid").getPkValue().toString();
                for (DynamicObject cust : custs) {
                    String custDealerKey = cust.getDynamicObject("yrpg_dealer_base") == null ? "null" : cust.getDynamicObject("yrpg_dealer_base").getPkValue().toString();
                    String custCustomerKey = cust.getDynamicObject("yrpg_result_base") == null ? "null" : cust.getDynamicObject("yrpg_result_base").getPkValue().toString();
                    if (custDealerKey.equals(detailDealerKey) && custCustomerKey.equals(detailCustomerKey)) {
                        isCustNew = false;
                    }
                }
                if (isCustNew)
                    custNewList.add(detail);
            }
            // Seen-set shared by both builds: goods rows use the material primary key and customer
            // rows the joined dealer and customer key text, so each group yields one new row
            // however many details it has.
            Map addedKeys = new HashMap();
            for (DynamicObject goodNew : goodNewList) {
                // Only the first detail of each material not yet added creates a row; the inner
                // loop then sums every listed detail of that material. Example: three new details
                // of material M with qty 2, 3 and 4 give one row with qty 9.
                if (goodNew.getDynamicObject("rm_materialid") != null && addedKeys.get(goodNew.getDynamicObject("rm_materialid").getPkValue()) == null) {
                    DynamicObject newGood = goods.addNew();
                    newGood.set("rm_materialid_a", goodNew.getDynamicObject("rm_materialid"));
                    BigDecimal goodApplyAmount = new BigDecimal(0);
                    BigDecimal goodCiteAmount = new BigDecimal(0);
                    BigDecimal goodPaidAmount = new BigDecimal(0);
                    for (DynamicObject goodNew2 : goodNewList) {
                        if (goodNew2.getDynamicObject("rm_materialid") != null && goodNew.getDynamicObject("rm_materialid").getPkValue().equals(goodNew2.getDynamicObject("rm_materialid").getPkValue())) {
                            // Quantity accumulates on the row itself by reading back its current
                            // rm_qty_a and adding the detail's rm_qty as an int.
                            newGood.set("rm_qty_a", newGood.getInt("rm_qty_a") + goodNew2.getInt("rm_qty"));
                            goodApplyAmount = goodApplyAmount.add(goodNew2.getBigDecimal("rm_the_apply_rc"));
                            goodCiteAmount = goodCiteAmount.add(goodNew2.getBigDecimal("rm_cite_rc"));
                            goodPaidAmount = goodPaidAmount.add(goodNew2.getBigDecimal("rm_after_pay_rc"));
                        }
                    }
                    newGood.set("rm_the_apply_rc_a", goodApplyAmount);
                    newGood.set("rm_cite_rc_a", goodCiteAmount);
                    newGood.set("rm_after_pay_rc_a", goodPaidAmount);
                    addedKeys.put(goodNew.getDynamicObject("rm_materialid").getPkValue(), "1");
                }
            }
            for (DynamicObject custNew : custNewList) {
                // A detail with neither dealer nor customer gets no customer row; one with only
                // one of them still does, keyed with the text null for the missing part.
                if (custNew.getDynamicObject("rm_dealer") != null || custNew.getDynamicObject("rm_customerid") != null) {
                    String dealerKey = custNew.getDynamicObject("rm_dealer") == null ? "null" : custNew.getDynamicObject("rm_dealer").getPkValue().toString();
                    String customerKey = custNew.getDynamicObject("rm_customerid") == null ? "null" : custNew.getDynamicObject("rm_customerid").getPkValue().toString();
                    // The key joins both texts, so dealer 7 with no customer gives 7null.
                    if (addedKeys.get(dealerKey + customerKey) == null) {
                        DynamicObject newCust = custs.addNew();
                        newCust.set("yrpg_dealer_base", custNew.getDynamicObject("rm_dealer"));
                        newCust.set("yrpg_result_base", custNew.getDynamicObject("rm_customerid"));
                        // Currency comes from the detail that creates the row, the first of its
                        // pair in the list; later details of the pair only add to the amounts.
                        newCust.set("yrpg_currency_cust", custNew.getDynamicObject("rm_settlecurrency"));
                        BigDecimal custApplyAmount = new BigDecimal(0);
                        BigDecimal custCiteAmount = new BigDecimal(0);
                        BigDecimal custPaidAmount = new BigDecimal(0);
                        for (DynamicObject custNew2 : custNewList) {
                            // Compared by the same keys as above, so a detail with only a dealer
                            // or only a customer sums with its like.
                            String otherDealerKey = custNew2.getDynamicObject("rm_dealer") == null ? "null" : custNew2.getDynamicObject("rm_dealer").getPkValue().toString();
                            String otherCustomerKey = custNew2.getDynamicObject("rm_customerid") == null ? "null" : custNew2.getDynamicObject("rm_customerid").getPkValue().toString();
                            if (dealerKey.equals(otherDealerKey) && customerKey.equals(otherCustomerKey)) {
                                custApplyAmount = custApplyAmount.add(custNew2.getBigDecimal("rm_the_apply_rc"));
                                custCiteAmount = custCiteAmount.add(custNew2.getBigDecimal("rm_cite_rc"));
                                custPaidAmount = custPaidAmount.add(custNew2.getBigDecimal("rm_after_pay_rc"));
                            }
                        }
                        newCust.set("yrpg_apply_mer", custApplyAmount);
                        newCust.set("yrpg_result", custCiteAmount);
                        newCust.set("yrpg_pay_merge", custPaidAmount);
                        addedKeys.put(dealerKey + customerKey, "1");
                    }
                }
            }
            // Persists the whole bill, with the refreshed and appended summary rows, as part of
            // handling the click.
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }
 }
