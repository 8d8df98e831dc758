/*
 * Runs the settle/base and settle/calc_result scenarios once and checks what deleting calculation
 * results does. It removes business links and bills left empty, resets recalculation logs, and
 * pushes to the protocol-change and budget-push bills only for an audited result. The final
 * assertion checks that the scenario ends with no calculation results left.
 */
package yrpg.gmscm.rc.rcd.calcresult.operator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** Deleting calculation results: links, recalculation logs and the pushes to the change and budget bills. */
class CalcResultDeleteTest {

    private static final String OUT = Scenario.run("settle/base", "settle/calc_result");

    @Test
    void deleteRemovesTheResultsLinksAndEmptiedBills() {
        // Before the deletion XYYW-711 links businesses 9005 and 9006. After it, only 9006
        // remains.
        assertTrue(OUT.contains("[print] rm_agm_entry_business: 2 行\n  billno=XYYW-711, rm_agm_entry_business_e.rm_business_list=9005\n"
                + "  billno=XYYW-711, rm_agm_entry_business_e.rm_business_list=9006"), OUT);
        assertTrue(OUT.contains("[print] rm_agm_entry_business: 1 行\n  billno=XYYW-711, rm_agm_entry_business_e.rm_business_list=9006"), OUT);
    }

    @Test
    void deleteResetsThePendingLogsOfItsPairs() {
        // RZ-720 shows -1 and RZ-721 shows 1000, printed one after the other.
        assertTrue(OUT.contains("billno=RZ-720, rm_recalculation=-1\n  billno=RZ-721, rm_recalculation=1000"), OUT);
    }

    @Test
    void deletePushesAnAuditedResultOnly() {
        assertTrue(OUT.contains("[print] rm_rc_protocol_changed: 1 行\n  billno=XYBG-000001, rm_protocol_no=P1, rm_clause_no=HSJG-700"), OUT);
        assertTrue(OUT.contains("[print] yrpg_rebate_budget_push: 1 行\n  billno=YSTS-000001, yrpg_protocol_no=P1"), OUT);
        // endsWith pins the last two prints: XYBG-000001 with no protocol or clause values, then
        // zero calculation results.
        assertTrue(OUT.endsWith("[print] rm_rc_protocol_changed: 1 行\n  billno=XYBG-000001\n[print] rm_rcd_calc_result: 0 行\n"), OUT);
    }
}
