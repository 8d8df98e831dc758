/*
 * Runs the settle/base and settle/rush_red scenarios once and checks the log for reversing (rush
 * red) a rebate application and for deleting bills. The tests cover how the reversal and the
 * original point at each other, the refusals to reverse twice, how deletion clears the original's
 * flag, and how deletion frees invoices through an integration flow.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** Rush red of a rebate application, and deleting bills. */
class RcApplyRushRedTest {

    private static final String OUT = Scenario.run("settle/base", "settle/rush_red");

    @Test
    void rushRedBuildsTheNegatedReversalAndMarksTheOriginal() {
        // The original keeps rm_offset_no empty and names its reversal in yrpg_offset_no.
        assertTrue(OUT.contains("billno=FLSQ-404, billstatus=C, rm_is_offset=true, rm_offset_no=, yrpg_offset_no=FLSQ-000001"), OUT);
        // The reversal is a new bill in status A with every amount negated (700 to -700, 500 to
        // -500, 100 to -100). The positive 500 and entry id 4041 tie each entry back to the
        // original entry.
        assertTrue(OUT.contains("billno=FLSQ-000001, billstatus=A, rm_is_offset=true, rm_offset_no=FLSQ-404, yrpg_offset_no=, "
                + "rm_apply_rc=-700, entryentity.rm_the_apply_rc=-500, entryentity.rm_unit_price=-100, "
                + "entryentity.yrpg_rush_red_amount=500, entryentity.yrpg_rush_red_entryid=4041"), OUT);
        assertTrue(OUT.contains("billno=FLSQ-000001, rm_rcd_settle_ask_goods.rm_the_apply_rc_a=-500, yrpg_rm_cust_merge_co.yrpg_apply_mer=-500"), OUT);
    }

    @Test
    void aReversedBillOrAReversalCannotBeReversed() {
        // Two leading spaces mark a per-bill message under an operation line, here for bill 404.
        assertTrue(OUT.contains("  404: 此单已被冲红！"), OUT);
        assertTrue(OUT.contains(": 冲红单据不能进行冲红！"), OUT);
    }

    @Test
    void deletingTheReversalClearsTheOriginalsFlag() {
        assertTrue(OUT.contains("[print] rm_rcd_settle_ask: 1 行\n  billno=FLSQ-404, rm_is_offset=false"), OUT);
    }

    @Test
    void deletingAReversalWhoseOriginalIsGoneSucceeds() {
        assertTrue(OUT.contains("[operate] delete rm_rcd_settle_ask -> 成功 [17005]"), OUT);
    }

    @Test
    void deletingABillFreesItsInvoices() {
        // The flow gets a list of invoice numbers followed by 0.
        assertTrue(OUT.contains("[isc] flow slm_rc_530_JDE_RedBillDataUpdate inputs [[\"INV600\"],0]"), OUT);
        // endsWith makes the freed invoice print the last output of the scenario.
        assertTrue(OUT.endsWith("billno=INV600, yrpg_cant_offsetsign=false\n"), OUT);
    }
}
