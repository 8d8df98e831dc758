/*
 * Runs the settle/base and settle/evidence scenarios once and checks saving, auditing and agreeing
 * an evidence bill against its rebate application. Save refuses uploads above the applied rebate
 * and adds an audit line. Audit and agree then carry the evidence totals, flag and attachment onto
 * the application.
 */
package yrpg.slm.rc.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** Saving, auditing and agreeing an evidence bill. */
class EvidenceOperationsTest {

    private static final String OUT = Scenario.run("settle/base", "settle/evidence");

    @Test
    void saveRefusesAmountsAboveTheAppliedRebate() {
        // Save is refused when the upload plus the amount already uploaded exceeds the applied
        // rebate. The 一级商 amounts and the 终端 amounts are each checked against the limit.
        assertTrue(OUT.contains("  本次上传一级商金额与一级商上传核销金额之和大于申请返利金额，不允许保存！"), OUT);
        assertTrue(OUT.contains("  本次上传终端金额与终端上传核销金额之和大于申请返利金额，不允许保存！"), OUT);
    }

    @Test
    void saveAddsAnAuditLineAndRaisesTheTotals() {
        // After save, YWPZ-500 carries totals 80 and 20 and an audit line naming the uploader,
        // main body C02 and a current 一级商 amount of 50.
        assertTrue(OUT.contains("billno=YWPZ-500, entryentity.yrpg_first_char=80, entryentity.yrpg_result_char=20, "
                + "yrpg_modify_entity.yrpg_upload_user.name=张三, yrpg_modify_entity.yrpg_main_body.number=C02, "
                + "yrpg_modify_entity.yrpg_cur_first_char_l=50"), OUT);
        // At this point application FLSQ-420 shows totals of 60 and 25.
        assertTrue(OUT.contains("billno=FLSQ-420, yrpg_rm_cust_merge_co.yrpg_first_char=60, yrpg_rm_cust_merge_co.yrpg_result_char=25"), OUT);
    }

    @Test
    void saveFlagsTodaysLinesOverdue() {
        // The match ends at yrpg_outday=, so only the overdue flag is checked, not the day count.
        assertTrue(OUT.contains("yrpg_modify_entity.yrpg_outdate=true, yrpg_modify_entity.yrpg_outday="), OUT);
    }

    @Test
    void auditAndAgreeCarryTheEvidenceToTheApplication() {
        // After audit and agree, the application's totals match the evidence's 80 and 20, and it
        // is marked yrpg_is_evidence_op.
        assertTrue(OUT.contains("billno=FLSQ-420, yrpg_is_evidence_op=true, yrpg_rm_cust_merge_co.yrpg_first_char=80, "
                + "yrpg_rm_cust_merge_co.yrpg_result_char=20"), OUT);
        // The attachment is recorded against application form rm_rcd_settle_ask, id 420, with the
        // evidence's file name and URL.
        assertTrue(OUT.contains("formid=rm_rcd_settle_ask, pkid=420, name=凭证.pdf, url=/attach/evidence/500.pdf"), OUT);
    }

    @Test
    void auditFlagsTheApplicationsItFindsWhenAnotherEvidenceNamesNone() {
        // Audit reports success for evidence 501 and for 19000.
        assertTrue(OUT.contains("[operate] audit yrpg_evidence -> 成功 [501,19000]\n[print]"), OUT);
        assertTrue(OUT.contains("billno=FLSQ-19000, yrpg_is_evidence_op=true"), OUT);
    }
}
