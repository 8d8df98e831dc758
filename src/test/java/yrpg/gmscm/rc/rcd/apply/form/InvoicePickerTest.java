/*
 * Checks the rebate application's invoice picker through three scenarios, each run once for the
 * class: extract is a full pick and return, refuse collects the refusals, and team covers team
 * changes. A fourth scenario, no_team, runs inside its own test. Opening fills the picker from the
 * bill and locks the team fields. A query lists the offsettable invoice lines in date order, auto
 * check ticks lines up to an amount, and extract writes the ticked lines back to the bill and
 * flags their invoices.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** The rebate application's invoice picker: opening it, querying, ticking, returning rows, the team. */
class InvoicePickerTest {

    private static final String OUT = Scenario.run("invoice/base", "invoice/extract");
    private static final String REFUSED = Scenario.run("invoice/base", "invoice/refuse");
    private static final String TEAM = Scenario.run("invoice/base", "invoice/team");
    /**
     * Read once, since the expected date ranges end on today's date.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    void extractionOpensThePickerWithTheBillsParameters() {
        // The default range starts on 1 January thirty years back and ends today. In 2026 it
        // starts at 1996-01-01.
        assertTrue(OUT.contains("[open] yrpg_invoice_extraction\n[view] yrpg_stri_teamselect 锁定\n[view] yrpg_sales_team 锁定\n"
                + "[model] yrpg_invoice_extraction\n  yrpg_rm_ticket_business=C70, yrpg_sales_team=02, yrpg_date_begin="
                + (TODAY.getYear() - 30) + "-01-01, yrpg_date_end=" + TODAY), OUT);
        // The bill's rebate amount of 80 is also preloaded as the auto select amount.
        assertTrue(OUT.contains("yrpg_rebate_with_amount=80, yrpg_autoselectamount=80, yrpg_check_amount=70\n"), OUT);
        // Bill 81 has no payee, so it only gives a tip. Bill 82 then opens.
        assertTrue(TEAM.contains("[open] rm_rcd_settle_ask 81\n[tip] 兑付对象为空\n[open] rm_rcd_settle_ask 82\n"), TEAM);
    }

    @Test
    void queryListsTheOffsettableLinesPricedByTheCascade() {
        // Lines are listed by invoice date, so N003 of 1 March comes first, then N001 and N002.
        assertTrue(OUT.contains("yrpg_invoice_num=N003, yrpg_customer=C70, yrpg_invoice_date=2025-03-01, yrpg_entry_material=G22, yrpg_qty=6, "
                + "yrpg_price=10, yrpg_invoice_amount=60, yrpg_can_offset_price=5, yrpg_can_offset_amount=30, yrpg_offset_amount=30, "
                + "yrpg_sourcebillno=INV003, yrpg_currency=CNY, yrpg_sourcebillid=63, yrpg_sale_team=02"), OUT);
        assertTrue(OUT.contains("yrpg_invoice_num=N001, yrpg_customer=C70, yrpg_invoice_date=2025-03-02, yrpg_entry_material=G20, yrpg_qty=10, "
                + "yrpg_price=10, yrpg_invoice_amount=100, yrpg_can_offset_price=8, yrpg_can_offset_amount=20"), OUT);
        assertTrue(OUT.contains("yrpg_invoice_num=N002, yrpg_customer=C70, yrpg_invoice_date=2025-03-03, yrpg_entry_material=G21, yrpg_qty=10, "
                + "yrpg_price=10, yrpg_invoice_amount=100, yrpg_can_offset_price=6, yrpg_can_offset_amount=40"), OUT);
        // None of N004 to N007 may appear anywhere in this output. N007 is seen only by the team
        // three bill in TEAM.
        for (String left : new String[]{"N004", "N005", "N006", "N007"}) {
            assertFalse(OUT.contains(left), left);
        }
    }

    @Test
    void queryOfATeamThreeSeesTeamFourAndNothingFoundTellsWhetherTheTeamMayChange() {
        assertTrue(TEAM.contains("yrpg_invoice_num=N007, yrpg_customer=C70, yrpg_invoice_date=2025-03-07, yrpg_entry_material=G20, yrpg_qty=2, "
                + "yrpg_price=10, yrpg_invoice_amount=20, yrpg_can_offset_price=9, yrpg_can_offset_amount=2"), TEAM);
        // With the team locked, an empty query gives the short tip. After the team is unlocked,
        // the tip also asks the user to switch team.
        assertTrue(TEAM.contains("[view] yrpg_sales_team 锁定\n[tip] 未查询到可红冲发票!\n[view] yrpg_sales_team 可编辑\n"
                + "[view] yrpg_sales_team 可编辑\n[tip] 未查询到可红冲发票!请切换队伍挑选发票！\n"), TEAM);
        // This bill's rebate amount of 100 becomes its auto select amount.
        assertTrue(TEAM.endsWith("yrpg_rebate_with_amount=100, yrpg_autoselectamount=100\n"), TEAM);
    }

    @Test
    void queryWithTheTeamClearedAndNothingFoundSaysSo() {
        String out = Scenario.run("invoice/base", "invoice/no_team");
        // With the team cleared, the query locks it again and gives the short tip.
        assertTrue(out.endsWith("[view] yrpg_sales_team 可编辑\n[view] yrpg_sales_team 锁定\n[tip] 未查询到可红冲发票!\n"), out);
    }

    @Test
    void autoCheckTicksUpToTheAmountAndCutsTheLastRow() {
        // Auto check of 80 goes through the lines in date order: N003 30 and N001 20, then only 30
        // of N002's 40. The ticked total is exactly 80.
        assertTrue(OUT.contains("yrpg_autoselectamount=80, yrpg_check_amount=80\n"), OUT);
        assertTrue(OUT.contains("yrpg_can_offset_price=6, yrpg_can_offset_amount=40, yrpg_offset_amount=30"), OUT);
        // In REFUSED the auto select is 100, but all three lines together give 30+20+40=90, so
        // 10.00 is left unticked.
        assertTrue(REFUSED.contains("[tip] 自动勾选金额未完全勾选，剩10.00未勾选！\n"), REFUSED);
        assertTrue(REFUSED.contains("yrpg_autoselectamount=100, yrpg_check_amount=90\n"), REFUSED);
        assertTrue(REFUSED.contains("yrpg_can_offset_price=8, yrpg_can_offset_amount=20, yrpg_offset_amount=20"), REFUSED);
    }

    @Test
    void extractReturnsTheRowsToTheBillWhichFlagsTheInvoices() {
        // Extract closes the picker, saves bill 80, and calls the flow with invoice ids 63, 61 and
        // 62 and flag 1 before reporting success. Deleting rows later calls it with flag 0.
        assertTrue(OUT.contains("[close] yrpg_invoice_extraction\n[do] save rm_rcd_settle_ask -> 成功 [80]\n"
                + "[isc] flow slm_rc_530_JDE_RedBillDataUpdate inputs [[\"63\",\"61\",\"62\"],1]\n[success] 发票提取成功!!!\n"), OUT);
        assertTrue(OUT.contains("yrpg_invoice_num=N002, yrpg_invoice_date=2025-03-03, yrpg_customer=C70, yrpg_material=G21, yrpg_qty=10, "
                + "yrpg_conversion_ratio=1, yrpg_price=10, yrpg_invoice_amount=100, yrpg_last_offset_price=7, yrpg_last_amount=70, "
                + "yrpg_sourcebillno=INV002, yrpg_sourcebillid=62"), OUT);
        // The returned row takes its accounting date from the invoice date, and its rebate amount
        // equals the 30 offset.
        assertTrue(OUT.contains("yrpg_can_offset_amount=40, yrpg_offset_amount=30, yrpg_rebate_amount=30, yrpg_currency=CNY, "
                + "yrpg_sale_team=02, yrpg_accounting_date=2025-03-03, yrpg_org=HD"), OUT);
        // After extract, INV001 to INV003 are listed, and INV006 is listed in this table and again
        // after the delete.
        assertTrue(OUT.contains("[print] yrpg_invoice_account: 4 行\n  billno=INV001\n  billno=INV002\n  billno=INV003\n  billno=INV006\n"), OUT);
    }

    @Test
    void deletingRowsFreesTheirInvoices() {
        // Deleting the N003 row sends id 63 with flag 0 and saves bill 80. INV003 then leaves the
        // table, and the bill keeps its two other rows.
        assertTrue(OUT.contains("[isc] flow slm_rc_530_JDE_RedBillDataUpdate inputs [[\"63\"],0]\n[do] save rm_rcd_settle_ask -> 成功 [80]\n"
                + "[print] yrpg_invoice_account: 3 行\n  billno=INV001\n  billno=INV002\n  billno=INV006\n"
                + "[print] rm_rcd_settle_ask: 2 行\n  yrpg_entryentity.yrpg_sourcebillno=INV001\n  yrpg_entryentity.yrpg_sourcebillno=INV002\n"), OUT);
    }

    @Test
    void extractRefusesNoRowsATotalAboveTheRebateAndARowAboveItsOffsettableAmount() {
        // Each refusal is only a tip. The next assertion checks that the picker never closes and
        // the flow is never called.
        assertTrue(REFUSED.contains("[tip] 未选中发票，请至少勾选1条提取！\n[tip] 本次已勾选金额不得超过返利提取金额！！\n"
                + "[tip] 发票号：N001，本次红冲金额超过可红冲金额\n[tip] 自动勾选金额未完全勾选"), REFUSED);
        assertFalse(REFUSED.contains("[close]") || REFUSED.contains("[isc]"), REFUSED);
        // The bill ends as it began: one row with no source bill.
        assertTrue(REFUSED.endsWith("[print] rm_rcd_settle_ask: 1 行\n  billno=FLSQ-80, yrpg_entryentity.yrpg_sourcebillno=null\n"), REFUSED);
    }

    @Test
    void beyondTeamUnlocksTheTeamWhoseChangeSetsTheDateRange() {
        assertTrue(TEAM.contains("[tip] 未查询到可红冲发票!\n[view] yrpg_sales_team 可编辑\n"), TEAM);
        // Choosing team 05 sets the range from 15 March of last year to today. In 2026 the range
        // starts at 2025-03-15.
        assertTrue(TEAM.contains("yrpg_sales_team=05, yrpg_stri_teamselect=true, yrpg_date_begin=" + (TODAY.getYear() - 1)
                + "-03-15, yrpg_date_end=" + TODAY), TEAM);
    }
}
