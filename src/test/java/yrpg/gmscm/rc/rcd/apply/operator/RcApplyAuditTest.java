/*
 * Runs the settle/base and settle/audit scenarios once and checks the printed log for what audit
 * and submit-and-audit do to rebate applications. Each test searches the shared OUT string for
 * fragments: result bills in status C, result records with audit status B, and the result number
 * written back onto the source FLSQ bill. Each assertion passes the whole log as its message, so a
 * failure shows everything that ran.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** Audit, and submit-and-audit, of rebate applications. */
class RcApplyAuditTest {

    /**
     * Static initialisation runs both scenarios once per class, so every test reads the same log
     * and none depends on the order the tests run in.
     */
    private static final String OUT = Scenario.run("settle/base", "settle/audit");

    @Test
    void auditOfAManualBillCreatesAnAuditedResult() {
        // The manual application FLSQ-405 yields result FLJG-000001, carrying its remark, material
        // G02, amount 150 and comment.
        assertTrue(OUT.contains("billno=FLJG-000001, billstatus=C, org.number=GS01, rm_remarks=人工补录, "
                + "rm_rcd_rc_result_biz.rm_material.number=G02, rm_rcd_rc_result_biz.rm_cope_rc=150, rm_rcd_rc_result_biz.rm_comment=备注一"), OUT);
        assertTrue(OUT.contains("billno=FLJG-000001, rm_rcd_rc_result_record.rm_src_bill_no=FLSQ-405, "
                + "rm_rcd_rc_result_record.rm_the_apply_rc=150, rm_rcd_rc_result_record.rm_audit_status=B, rm_rcd_rc_result_record.rm_applicant.name=张三"), OUT);
        // Together with the record's rm_src_bill_no=FLSQ-405 above, this back-link makes the
        // application and its result point at each other.
        assertTrue(OUT.contains("billno=FLSQ-405, billstatus=C, entryentity.rm_src_bill_no=FLJG-000001"), OUT);
    }

    @Test
    void auditOfAPushedBillInsertsApprovedRecords() {
        assertTrue(OUT.contains("billno=FLJG-R1, rm_rcd_rc_result_record.rm_src_bill_no=FLSQ-406, "
                + "rm_rcd_rc_result_record.rm_the_apply_rc=100, rm_rcd_rc_result_record.rm_audit_status=B"), OUT);
    }

    @Test
    void auditOfAnyOtherBillApprovesItsRecords() {
        // The empty value after rm_src_bill_no= is part of the match, so this record must carry no
        // source bill number.
        assertTrue(OUT.contains("billno=FLJG-R2, rm_rcd_rc_result_record.rm_src_bill_no=, rm_rcd_rc_result_record.rm_the_apply_rc=500, "
                + "rm_rcd_rc_result_record.rm_audit_status=B"), OUT);
    }

    @Test
    void submitAndAuditOfAnyOtherBillWritesApprovedRecords() {
        // FLJG-R1 also holds the FLSQ-406 record checked earlier, so one result bill can gather
        // records from several applications.
        assertTrue(OUT.contains("billno=FLJG-R1, rm_rcd_rc_result_record.rm_src_bill_no=FLSQ-408, "
                + "rm_rcd_rc_result_record.rm_the_apply_rc=30, rm_rcd_rc_result_record.rm_audit_status=B"), OUT);
    }

    @Test
    void submitAndAuditThatCannotWriteItsRecordsSaysSo() {
        // FLSQ-17004 has no pay type
        assertTrue(OUT.contains("[operate] submitandaudit rm_rcd_settle_ask -> 失败 [17004]\n  下游返利申请审核程序异常，请联系运维人员！"), OUT);
    }

    @Test
    void submitAndAuditOfAManualBillCreatesAResult() {
        // The id in brackets is the one bill this operation reports as succeeding.
        assertTrue(OUT.contains("[operate] submitandaudit rm_rcd_settle_ask -> 成功 [407]"), OUT);
        assertTrue(OUT.contains("billno=FLJG-000002, billstatus=C, org.number=GS01, rm_remarks=, rm_rcd_rc_result_biz.rm_material.number=G01, "
                + "rm_rcd_rc_result_biz.rm_cope_rc=80, rm_rcd_rc_result_biz.rm_comment=备注二"), OUT);
        assertTrue(OUT.contains("billno=FLSQ-407, billstatus=C, entryentity.rm_src_bill_no=FLJG-000002"), OUT);
    }
}
