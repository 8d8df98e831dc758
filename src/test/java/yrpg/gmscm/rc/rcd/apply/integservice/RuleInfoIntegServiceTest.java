/*
 * getRuleInfo numbers keep counting across calls in one run. One call gives XYBG-000001 to 000003,
 * the next continues with 000004 and 000005, and no number repeats.
 */
package yrpg.gmscm.rc.rcd.apply.integservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

class RuleInfoIntegServiceTest {

    @Test
    void getRuleInfoGivesDistinctNumbersThatRunOnAcrossCalls() {
        String out = Scenario.run("rule_info");
        assertTrue(out.contains("getRuleInfo -> [XYBG-000001, XYBG-000002, XYBG-000003]"), out);
        assertTrue(out.contains("getRuleInfo -> [XYBG-000004, XYBG-000005]"), out);
    }
}
