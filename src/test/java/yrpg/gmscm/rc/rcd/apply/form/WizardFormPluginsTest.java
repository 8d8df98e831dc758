/*
 * Checks the rebate application wizard opened from the application list, through settle base and
 * wizard, run once. Several tests cut the output at the last wizard opening or the last model
 * print to read only the second session. A query needs dates, province company, team and expense
 * type, and lists the amount still to apply per calculation result row. Auto apply ticks rows up
 * to an amount. A main body popup and a button set fields on the rows, and new applications are
 * built from the ticked rows.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** The rebate application wizard opened from the list: query, auto select, main body, team and new applications. */
class WizardFormPluginsTest {

    private static final String OUT = Scenario.run("settle/base", "settle/wizard");

    @Test
    void queryNeedsItsFiltersAndSaysWhenNothingIsLeft() {
        // Each missing filter gives its own tip in turn. A query that finds nothing left says the
        // result is empty.
        assertTrue(OUT.contains("[list] rm_rcd_settle_ask\n[open] rm_rcd_wizard\n[tip] 开始时间或结束时间未填写！\n[tip] 请填写省公司！\n"
                + "[tip] 请填写销售队伍！\n[tip] 请填写费用类型！\n[tip] 查询结果为空！"), OUT);
    }

    @Test
    void queryListsTheRemainingAmountsByDateWithTheTeamsDefaultOffice() {
        // With the office filter empty, GS01 and SO01 come from the team's default. The cope
        // amount is 5 × 100 = 500.
        assertTrue(OUT.contains("  rm_rcd_wizard_entry[0]\n    seq=1, rm_material=G02, rm_qty=5, rm_unit_price=100, rm_biz_date=2026-02-01, "
                + "rm_account_org=GS01, rm_sale_org=SO01, rm_cope_rc=500, rm_src_bill_rowid=322"), OUT);
        // 1000 payable less 300 applied and 100 returned; the fully applied row 323 is left out
        assertTrue(OUT.contains("rm_src_bill_rowid=321, rm_src_billid=320, rm_src_bill_no=FLJG-W1, rm_the_apply_rc=800, rm_unaftapplyrc=800"), OUT);
        // Row 323 is fully applied, so nothing remains on it.
        assertTrue(!OUT.contains("rm_src_bill_rowid=323"), OUT);
    }

    @Test
    void aLaterQueryWithoutTheOfficeFilterTakesTheTeamsDefaultOfficeAgain() {
        // lastIndexOf starts the text at the second wizard session, which begins with an empty
        // query before the main body popup.
        String second = OUT.substring(OUT.lastIndexOf("[open] rm_rcd_wizard"));
        assertTrue(second.startsWith("[open] rm_rcd_wizard\n[tip] 查询结果为空！\n[open] yrpg_modify_main_body"), second);
        assertTrue(second.contains("rm_account_org=GS01, rm_sale_org=SO01, rm_cope_rc=500"), second);
    }

    @Test
    void autoApplyTicksRowsUpToTheAmountAndCutsTheLast() {
        // Auto select 1000 ticks rows until the total is exactly 1000. Row 321's apply amount is
        // cut to 500, while its remaining amount of 800 is kept.
        assertTrue(OUT.contains("rm_auto_select_amt=1000, rm_amount_amt=1000"), OUT);
        assertTrue(OUT.contains("rm_src_bill_rowid=321, rm_src_billid=320, rm_src_bill_no=FLJG-W1, rm_the_apply_rc=500, rm_unaftapplyrc=800"), OUT);
    }

    @Test
    void newApplicationsAreGroupedAndTheListSaysSo() {
        // Generating with no row ticked gives this tip and creates nothing.
        assertTrue(OUT.contains("[tip] 未选中分录！"), OUT);
        assertTrue(OUT.contains("[close] rm_rcd_wizard\n[success] 生成成功！\n[print] rm_rcd_settle_ask: 2 行"), OUT);
        // One application is made per main body: C01 gets FLSQ-000001 and C02 gets FLSQ-000002.
        // Its goods and customer summaries carry the row's 500.
        assertTrue(OUT.contains("billno=FLSQ-000001, billstatus=A, rm_sale_org.number=SO01, yrpg_main_body.number=C01, rm_bill_type.number=0801, "
                + "yrpg_financial_period.number=202612, entryentity.rm_materialid.number=G01, entryentity.rm_the_apply_rc=500, "
                + "entryentity.yrpg_old_apply_rc=200, entryentity.rm_src_bill_rowid=321, rm_rcd_settle_ask_goods.rm_the_apply_rc_a=500, "
                + "yrpg_rm_cust_merge_co.yrpg_apply_mer=500"), OUT);
        assertTrue(OUT.contains("billno=FLSQ-000002, billstatus=A, rm_sale_org.number=SO01, yrpg_main_body.number=C02"), OUT);
    }

    @Test
    void theChosenMainBodyGoesOntoTheRowsAndNoChoiceChangesNothing() {
        String second = OUT.substring(OUT.lastIndexOf("[open] rm_rcd_wizard"));
        // Takes the text from the first closing of the main body popup to its next opening.
        // Closing without a choice leaves C02 and writes no yrpg_cash_modify.
        String unchanged = second.substring(0, second.indexOf("[open] yrpg_modify_main_body", second.indexOf("[close] yrpg_modify_main_body")));
        assertTrue(unchanged.contains("yrpg_main_body=C02") && !unchanged.contains("yrpg_cash_modify"), unchanged);
        // The last model print comes after C01 was chosen.
        String chosen = second.substring(second.lastIndexOf("[model]"));
        assertTrue(chosen.contains("yrpg_cash_modify=C01") && !chosen.contains("yrpg_main_body=C02"), chosen);
    }

    @Test
    void theButtonCopiesTheHeaderTeamOntoTheRows() {
        // Team 02 from the header goes into each row's yrpg_sale_force, and no row keeps 01.
        String chosen = OUT.substring(OUT.lastIndexOf("[model]"));
        assertTrue(chosen.contains("yrpg_sales_team=02") && chosen.contains("yrpg_sale_force=02") && !chosen.contains("yrpg_sale_force=01"), chosen);
    }

    @Test
    void theButtonWithoutAHeaderTeamSaysSo() {
        // Without a header team, the button only gives the team tip.
        assertTrue(OUT.contains("[close] yrpg_modify_main_body\n[tip] 请填写销售队伍！\n[model] rm_rcd_wizard"), OUT);
    }
}
