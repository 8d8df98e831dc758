/*
 * Checks save and submit of a new application through new_bill, and the submit of a change in
 * bill_n1's chain. Save copies the chosen calculation rule's data onto each line. Submit sets
 * status B, the office's company, a key per line and, for a new agreement, its number.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** Save and submit of a new agreement application, and the submit of a change in a chain. */
class AgmApplySaveSubmitTest {

    private static final String OUT = Scenario.run("agreement/base", "agreement/new_bill");

    @Test
    void saveCopiesTheCalculationRuleOntoEachLine() {
        assertTrue(OUT.contains("[operate] save rm_rc_agreement_apply -> 成功 [1]"), OUT);
        assertTrue(OUT.contains("yrpg_calculation.number=0501, rm_rc_policyrecord_dtl.yrpg_calcu_basis.number=B01, "
                + "rm_rc_policyrecord_dtl.yrgp_rb_mode_type.number=M01, rm_rc_policyrecord_dtl.yrpg_benchmark_date.number=D01, "
                + "rm_rc_policyrecord_dtl.yrpg_rebate_expense.number=1101"), OUT);
    }

    @Test
    void submitSetsTheCompanyOfTheOffice() {
        assertTrue(OUT.contains("billstatus=B, org.number=GS01"), OUT);
    }

    @Test
    void submitKeysEachLineByExpenseRuleTradeCodeAndUpstream() {
        // The key joins expense 1101, rule R01 and trade code TC01, and ends with the upstream.
        // When there is no upstream, that last part is the text null.
        assertTrue(OUT.contains("yrpg_entry_key=1101R01TC01null"), OUT);
    }

    @Test
    void submitNumbersANewAgreement() {
        LocalDate today = LocalDate.now();
        // The expected number is SO01, AT01, 2026 with today's month and day padded to two digits
        // each, then 000101. On 5 March that gives SO01_AT01_20260305_000101.
        String number = String.format("SO01_AT01_2026%02d%02d_000101", today.getMonthValue(), today.getDayOfMonth());
        assertTrue(OUT.contains("rm_agm_number=" + number + ","), OUT);
    }

    @Test
    void submitOfAChangeTurnsOffTheOtherChangesOfItsChain() {
        String out = Scenario.run("agreement/base", "agreement/bill_n1", "agreement/change_submit");
        // Submitting change XYSQ-000107 clears rm_if_new on the audited XYSQ-000106 of the same
        // chain, so only the new submit keeps it set.
        assertTrue(out.contains("billno=XYSQ-000106, billstatus=C, rm_if_new=false"), out);
        assertTrue(out.contains("billno=XYSQ-000107, billstatus=B, rm_if_new=true"), out);
    }
}
