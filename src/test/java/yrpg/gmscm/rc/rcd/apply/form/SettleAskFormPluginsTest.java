/*
 * Checks the rebate application and evidence forms through the settle base and forms scenarios,
 * run once. New bills take the company of their office and the financial period. Submit rebuilds
 * the goods and customer summaries from the details. An evidence is made from an application,
 * saved and reopened.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** The rebate application's and the evidences' bill forms. */
class SettleAskFormPluginsTest {

    private static final String OUT = Scenario.run("settle/base", "settle/forms");

    @Test
    void aNewApplicationGetsTheCurrentPeriodAndItsOfficesCompany() {
        // The period is written as year and month in six digits.
        assertTrue(OUT.contains("[model] rm_rcd_settle_ask\n  rm_account_org=GS01, rm_sale_org=SO01, yrpg_financial_period=202612"), OUT);
    }

    @Test
    void aRedEvidenceGetsItsOrgsCompany() {
        assertTrue(OUT.contains("[model] yrpg_red_evidence\n  yrpg_org_red=SO01, yrpg_org=GS01"), OUT);
    }

    @Test
    void submitRecomputesTheSummariesAndSavesThem() {
        // The goods summary has one row per material: G01 totals 3 units and 150 applied.
        assertTrue(OUT.contains("billno=FLSQ-430, rm_rcd_settle_ask_goods.rm_materialid_a.number=G01, rm_rcd_settle_ask_goods.rm_qty_a=3, "
                + "rm_rcd_settle_ask_goods.rm_the_apply_rc_a=150"), OUT);
        // a detail with a customer and no dealer has its own summary row
        assertTrue(OUT.contains("billno=FLSQ-430, yrpg_rm_cust_merge_co.yrpg_dealer_base.number=null, "
                + "yrpg_rm_cust_merge_co.yrpg_result_base.number=C01, yrpg_rm_cust_merge_co.yrpg_apply_mer=150"), OUT);
        // The customer summary is keyed by dealer and customer, so the pair (C02, C01) adds up to
        // 30 in this bill.
        assertTrue(OUT.contains("yrpg_rm_cust_merge_co.yrpg_dealer_base.number=C02, yrpg_rm_cust_merge_co.yrpg_result_base.number=C01, "
                + "yrpg_rm_cust_merge_co.yrpg_apply_mer=30"), OUT);
    }

    @Test
    void submitSumsADetailWithADealerAndNoCustomerOnItsOwnRow() {
        // Under dealer C02, the detail with customer C01 and the detail with no customer are
        // summed on separate rows, 90 and 40. The trailing newlines pin both values.
        assertTrue(OUT.contains("  yrpg_rm_cust_merge_co.yrpg_dealer_base.number=C02, yrpg_rm_cust_merge_co.yrpg_result_base.number=C01, yrpg_rm_cust_merge_co.yrpg_apply_mer=90\n"
                + "  yrpg_rm_cust_merge_co.yrpg_dealer_base.number=C02, yrpg_rm_cust_merge_co.yrpg_result_base.number=null, yrpg_rm_cust_merge_co.yrpg_apply_mer=40\n"), OUT);
    }

    @Test
    void evidenceIsMadeFromTheApplicationThenOpened() {
        // The evidence number is YWPZ- with a six-digit counter. The evidence starts in status A,
        // the saved value of StatusEnum, and carries the application number, the customer, the
        // invoice date and the team.
        assertTrue(OUT.contains("[open] rm_rcd_settle_ask 431\n[open] yrpg_evidence\n[model] yrpg_evidence\n  billno=YWPZ-000001, billstatus=A, "
                + "yrpg_textfield=FLSQ-431, yrpg_business=C02, yrpg_jdeinvoice_date=2026-11-20, yrpg_sales_team=01"), OUT);
        // Each evidence row keeps the application id 431, its own detail id (4311 or 4312) and the
        // source bill number.
        assertTrue(OUT.contains("seq=1, yrpg_result_base=C01, yrpg_dealer_base=C02, yrpg_apply_mer=300, yrpg_first_char=100, "
                + "yrpg_bigintfield=431, yrpg_bigintfield1=4311, yrpg_pay_merge=300, yrpg_source_billno=FLSQ-431"), OUT);
        assertTrue(OUT.contains("seq=2, yrpg_result_base=C01, yrpg_apply_mer=200, yrpg_bigintfield=431, yrpg_bigintfield1=4312"), OUT);
        // After saving, the new evidence closes and reopens by its id, 1.
        assertTrue(OUT.contains("[close] yrpg_evidence\n[open] yrpg_evidence 1"), OUT);
    }

    @Test
    void openingAnEvidenceBlanksItsCurrentAmounts() {
        // The reopened YWPZ-520 row prints only seq and yrpg_apply_mer, so its current amounts are
        // blank.
        assertTrue(OUT.endsWith("[model] yrpg_evidence\n  billno=YWPZ-520\n  entryentity[0]\n    seq=1, yrpg_apply_mer=100\n"), OUT);
    }

    @Test
    void submitLeavesADetailWithoutMaterialOutOfTheGoodsSummary() {
        // Bill 19200 has a detail with no material, so its goods summary holds only G02, with 2
        // units and 20.
        assertTrue(OUT.contains("[open] rm_rcd_settle_ask 19200\n[do] submit"), OUT);
        assertTrue(OUT.contains("  rm_rcd_settle_ask_goods.rm_materialid_a.number=G02, rm_rcd_settle_ask_goods.rm_qty_a=2, "
                + "rm_rcd_settle_ask_goods.rm_the_apply_rc_a=20\n"), OUT);
    }

    @Test
    void evidenceIsMadeFromAnApplicationWithoutInvoiceDate() {
        // Bill 19201 has no invoice date, yet its evidence is still made, numbered after the first
        // one.
        assertTrue(OUT.contains("[open] rm_rcd_settle_ask 19201\n[open] yrpg_evidence\n[model] yrpg_evidence\n  billno=YWPZ-000002, billstatus=A, "
                + "yrpg_textfield=FLSQ-19201"), OUT);
    }
}
