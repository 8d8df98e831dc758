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

 /**
  * Form plugin for the settlement bill: on submit it rolls the detail entry up into the goods and
  * customer summary entries, adds summary rows for keys that have none, and saves the bill.
  */
 public class RcdSettleSubmitCheckBillPlugin extends AbstractBillPlugIn implements Plugin {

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
        if ("bar_submit".equals(itemKey)) {

            DynamicObject Bill = this.getModel().getDataEntity();
            DynamicObjectCollection entryentity = Bill.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection goods = Bill.getDynamicObjectCollection("rm_rcd_settle_ask_goods");
            DynamicObjectCollection custs = Bill.getDynamicObjectCollection("yrpg_rm_cust_merge_co");

            for (DynamicObject good : goods) {
                BigDecimal goodAmount1 = new BigDecimal(0);
                BigDecimal goodAmount2 = new BigDecimal(0);
                BigDecimal goodAmount3 = new BigDecimal(0);
                for (DynamicObject detail : entryentity) {
                    // A goods row matches details by material primary key; a detail without a
                    // material is skipped, a goods row without one makes getPkValue throw here.
                    if (detail.getDynamicObject("rm_materialid") != null && good.getDynamicObject("rm_materialid_a").getPkValue().equals(detail.getDynamicObject("rm_materialid").getPkValue())) {
                        goodAmount1 = goodAmount1.add(detail.getBigDecimal("rm_the_apply_rc"));
                        goodAmount2 = goodAmount2.add(detail.getBigDecimal("rm_cite_rc"));
                        goodAmount3 = goodAmount3.add(detail.getBigDecimal("rm_after_pay_rc"));
                    }
                }
                // Existing goods rows are overwritten with fresh totals, so a row with no matching
                // detail is reset to zero rather than kept.
                good.set("rm_the_apply_rc_a", goodAmount1);
                good.set("rm_cite_rc_a", goodAmount2);
                good.set("rm_after_pay_rc_a", goodAmount3);
            }
            for (DynamicObject cust : custs) {
                BigDecimal custAmount1 = new BigDecimal(0);
                BigDecimal custAmount2 = new BigDecimal(0);
                BigDecimal custAmount3 = new BigDecimal(0);
                String temp1 = cust.getDynamicObject("yrpg_dealer_base") == null ? "null" : cust.getDynamicObject("yrpg_dealer_base").getPkValue().toString();
                String temp2 = cust.getDynamicObject("yrpg_result_base") == null ? "null" : cust.getDynamicObject("yrpg_result_base").getPkValue().toString();
                for (DynamicObject detail : entryentity) {
                    String temp3 = detail.getDynamicObject("rm_dealer") == null ? "null" : detail.getDynamicObject("rm_dealer").getPkValue().toString();
                    String temp4 = detail.getDynamicObject("rm_customerid") == null ? "null" : detail.getDynamicObject("rm_customerid").getPkValue().toString();
                    // A customer row matches only when both dealer and customer keys agree with
                    // the detail, so the same customer under two dealers gives two rows.
                    if (temp1.equals(temp3) && temp2.equals(temp4)) {
                        custAmount1 = custAmount1.add(detail.getBigDecimal("rm_the_apply_rc"));
                        custAmount2 = custAmount2.add(detail.getBigDecimal("rm_cite_rc"));
                        custAmount3 = custAmount3.add(detail.getBigDecimal("rm_after_pay_rc"));
                    }
                }
                cust.set("yrpg_apply_mer", custAmount1);
                cust.set("yrpg_result", custAmount2);
                cust.set("yrpg_pay_merge", custAmount3);
            }

            // Details are collected before any row is added, so rows created below never count as
            // matches for other details in this pass.
            List<DynamicObject> goodNewList = new ArrayList<>();
            List<DynamicObject> custNewList = new ArrayList<>();
            for (DynamicObject detail : entryentity) {
                boolean isGoodNew = true;
                for (DynamicObject good : goods) {
                    if (detail.getDynamicObject("rm_materialid") != null && good.getDynamicObject("rm_materialid_a").getPkValue().equals(detail.getDynamicObject("rm_materialid").getPkValue())) {
                        isGoodNew = false;
                    }
                }
                if (isGoodNew)
                    goodNewList.add(detail);
                boolean isCustNew = true;
                String temp1 = detail.getDynamicObject("rm_dealer") == null ? "null" : detail.getDynamicObject("rm_dealer").getPkValue().toString();
                String temp2 = detail.getDynamicObject("rm_customerid") == null ? "null" : detail.getDynamicObject("rm_customerid").getPkValue().toString();
                for (DynamicObject cust : custs) {
                    String temp3 = cust.getDynamicObject("yrpg_dealer_base") == null ? "null" : cust.getDynamicObject("yrpg_dealer_base").getPkValue().toString();
                    String temp4 = cust.getDynamicObject("yrpg_result_base") == null ? "null" : cust.getDynamicObject("yrpg_result_base").getPkValue().toString();
                    if (temp3.equals(temp1) && temp4.equals(temp2)) {
                        isCustNew = false;
                    }
                }
                if (isCustNew)
                    custNewList.add(detail);
            }
            // One map holds both material keys and dealer+customer string keys; a material key
            // that equals a concatenated string would suppress a customer row.
            Map map = new HashMap();
            for (DynamicObject goodNew : goodNewList) {
                // Details without a material are skipped, and the map ensures one new goods row
                // per material even when several details share it.
                if (goodNew.getDynamicObject("rm_materialid") != null && map.get(goodNew.getDynamicObject("rm_materialid").getPkValue()) == null) {
                    DynamicObject newGood = goods.addNew();
                    newGood.set("rm_materialid_a", goodNew.getDynamicObject("rm_materialid"));
                    BigDecimal goodAmount1 = new BigDecimal(0);
                    BigDecimal goodAmount2 = new BigDecimal(0);
                    BigDecimal goodAmount3 = new BigDecimal(0);
                    for (DynamicObject goodNew2 : goodNewList) {
                        if (goodNew2.getDynamicObject("rm_materialid") != null && goodNew.getDynamicObject("rm_materialid").getPkValue().equals(goodNew2.getDynamicObject("rm_materialid").getPkValue())) {
                            newGood.set("rm_qty_a", newGood.getInt("rm_qty_a") + goodNew2.getInt("rm_qty"));
                            goodAmount1 = goodAmount1.add(goodNew2.getBigDecimal("rm_the_apply_rc"));
                            goodAmount2 = goodAmount2.add(goodNew2.getBigDecimal("rm_cite_rc"));
                            goodAmount3 = goodAmount3.add(goodNew2.getBigDecimal("rm_after_pay_rc"));
                        }
                    }
                    newGood.set("rm_the_apply_rc_a", goodAmount1);
                    newGood.set("rm_cite_rc_a", goodAmount2);
                    newGood.set("rm_after_pay_rc_a", goodAmount3);
                    map.put(goodNew.getDynamicObject("rm_materialid").getPkValue(), "1");
                }
            }
            for (DynamicObject custNew : custNewList) {
                // Only details with at least a dealer or a customer get a row; a missing side is
                // keyed as the text "null", e.g. dealer 5 and no customer gives "5null".
                if (custNew.getDynamicObject("rm_dealer") != null || custNew.getDynamicObject("rm_customerid") != null) {
                    String temp1 = custNew.getDynamicObject("rm_dealer") == null ? "null" : custNew.getDynamicObject("rm_dealer").getPkValue().toString();
                    String temp2 = custNew.getDynamicObject("rm_customerid") == null ? "null" : custNew.getDynamicObject("rm_customerid").getPkValue().toString();
                    if (map.get(temp1 + temp2) == null) {
                        DynamicObject newCust = custs.addNew();
                        newCust.set("yrpg_dealer_base", custNew.getDynamicObject("rm_dealer"));
                        newCust.set("yrpg_result_base", custNew.getDynamicObject("rm_customerid"));
                        newCust.set("yrpg_currency_cust", custNew.getDynamicObject("rm_settlecurrency"));
                        BigDecimal custAmount1 = new BigDecimal(0);
                        BigDecimal custAmount2 = new BigDecimal(0);
                        BigDecimal custAmount3 = new BigDecimal(0);
                        for (DynamicObject custNew2 : custNewList) {
                            // Compared by the same keys as above, so a detail with only a dealer
                            // or only a customer sums with its like.
                            String temp3 = custNew2.getDynamicObject("rm_dealer") == null ? "null" : custNew2.getDynamicObject("rm_dealer").getPkValue().toString();
                            String temp4 = custNew2.getDynamicObject("rm_customerid") == null ? "null" : custNew2.getDynamicObject("rm_customerid").getPkValue().toString();
                            if (temp1.equals(temp3) && temp2.equals(temp4)) {
                                custAmount1 = custAmount1.add(custNew2.getBigDecimal("rm_the_apply_rc"));
                                custAmount2 = custAmount2.add(custNew2.getBigDecimal("rm_cite_rc"));
                                custAmount3 = custAmount3.add(custNew2.getBigDecimal("rm_after_pay_rc"));
                            }
                        }
                        newCust.set("yrpg_apply_mer", custAmount1);
                        newCust.set("yrpg_result", custAmount2);
                        newCust.set("yrpg_pay_merge", custAmount3);
                        map.put(temp1 + temp2, "1");
                    }
                }
            }
            // Saves straight to the database from the click handler, so the summary changes
            // persist even if the submit that follows fails.
            SaveServiceHelper.save(new DynamicObject[]{Bill});
        }
    }
 }
