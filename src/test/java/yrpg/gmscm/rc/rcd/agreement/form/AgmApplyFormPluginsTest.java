/*
 * Checks the agreement application form plugins through the base and stop scenarios. Choosing an
 * office fills org with its company. Stopping an agreement asks for a date inside the agreement,
 * ends the sub rows at that date, and refuses a second stop.
 */
package yrpg.gmscm.rc.rcd.agreement.form;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** The agreement application's bill form: its office's company, and stopping the agreement. */
class AgmApplyFormPluginsTest {

    private static final String OUT = Scenario.run("agreement/base", "agreement/stop");

    @Test
    void choosingTheOfficeFillsItsCompany() {
        assertTrue(OUT.contains("[model] rm_rc_agreement_apply\n  rm_saleorg=SO01, org=GS01"), OUT);
    }

    @Test
    void stopNeedsADateInsideTheAgreement() {
        // An empty date gives a tip and a date outside the agreement gives an error. Only after
        // both does the popup close.
        assertTrue(OUT.contains("[open] rm_terminate_pop\n[tip] 终止日期不能为空！\n[error] 终止日期不在协议日期范围内，请重新选择终止日期！\n"
                + "[close] rm_terminate_pop"), OUT);
    }

    @Test
    void stopEndsTheSubRowsAtTheDateOnce() {
        assertTrue(OUT.contains("rm_apply_type=C, rm_agm_number=AGM-S1, rm_agm_change_main=XYSQ-000138, rm_agreement_begin=2026-01-01, "
                + "rm_agreement_end=2026-12-31, rm_onterminate=true, rm_terminate_tag=true, rm_terminate_time=2026-09-30"), OUT);
        assertTrue(OUT.contains("rm_date_begin=2026-01-01, rm_date_end=2026-06-30"), OUT);
        assertTrue(OUT.contains("rm_date_begin=2026-07-01, rm_date_end=2026-09-30"), OUT);
        assertTrue(OUT.contains("rm_date_begin=2026-10-01, rm_date_end=2026-10-01"), OUT);
        assertTrue(OUT.endsWith("[tip] 已终止，请勿重复终止！\n"), OUT);
    }
}
