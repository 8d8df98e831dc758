/*
 * Runs two scenarios and checks the logs of submit and unsubmit on rebate applications: the
 * refusal messages, the row locks taken on cited detail rows, the apply record written for each
 * row and the material and customer summaries. OUT holds the main run. LOCKS holds a run in which
 * two bills compete for the same rows.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** Submit and unsubmit of rebate applications: their checks, apply records and summaries. */
class RcApplySubmitTest {

    private static final String OUT = Scenario.run("settle/base", "settle/submit");
    /**
     * A separate run keeps the lock-contention steps apart from the main log.
     */
    private static final String LOCKS = Scenario.run("settle/base", "settle/submit_locks");

    @Test
    void submitRefusesBadBillsAndKeepsTheGoodOne() {
        // The bracket after 失败 has to hold exactly 404. The per-bill messages for 401 to 403
        // follow it in the log.
        assertTrue(OUT.contains("[operate] submit rm_rcd_settle_ask -> 失败 [404]"), OUT);
        // 700.00 is the amount still unapplied for detail 1, quoted back in the message.
        assertTrue(OUT.contains("  401: 明细分录1： 本次申请返利额必须等于小于未申请返利额（700.00），请检查是否存在已提交的返利申请！"), OUT);
        assertTrue(OUT.contains("  402: 本单只能申请正返利"), OUT);
        assertTrue(OUT.contains("  403: 请检查发票类型！存在不同的发票类型！"), OUT);
    }

    @Test
    void aBillRefusedByItsRedLetterTablesLeavesTheRowsItCitesUnlocked() {
        // FLSQ-418 cites row 301, as FLSQ-404 does, and is refused first
        assertTrue(OUT.startsWith("[operate] submit rm_rcd_settle_ask -> 失败 []\n  当前红字信息表只能上传16位或20位纯数字，请检查后重新提交！\n"), OUT);
        // FLSQ-404 can only reach this submit if FLSQ-418's refusal left row 301 unlocked.
        assertTrue(OUT.contains("[operate] submit rm_rcd_settle_ask -> 失败 [404]"), OUT);
    }

    @Test
    void aRowLockTimingOutReleasesTheRowsLockedBeforeIt() {
        // FLSQ-17002 locks row 302, then waits for row 301, which FLSQ-17001 holds
        assertTrue(LOCKS.startsWith("[operate] submit rm_rcd_settle_ask -> 失败 []\n  返利明细【301】正在被引用，请稍后重试\n"), LOCKS);
        // endsWith shows FLSQ-17001 finishing after FLSQ-17002 has failed and released row 302.
        assertTrue(LOCKS.endsWith("[operate] submit rm_rcd_settle_ask -> 成功 [17001]\n"), LOCKS);
    }

    @Test
    void submitWritesAnApplyRecordPerRow() {
        // Three result rows are printed. Row 301 gets 500 and row 302 gets 200, both in audit
        // status A with source FLSQ-404 and pay type 0202. 500 + 200 = 700 is the total the
        // summaries below carry.
        assertTrue(OUT.contains("[print] rm_rcd_rc_result: 3 行\n  rm_rcd_rc_result_record.rm_business_list=301, "
                + "rm_rcd_rc_result_record.rm_the_apply_rc=500, rm_rcd_rc_result_record.rm_audit_status=A, "
                + "rm_rcd_rc_result_record.rm_src_bill_no=FLSQ-404, rm_rcd_rc_result_record.rm_apply_pay_type.number=0202\n"
                + "  rm_rcd_rc_result_record.rm_business_list=302, rm_rcd_rc_result_record.rm_the_apply_rc=200"), OUT);
    }

    @Test
    void submitSumsTheRowsByMaterialAndByCustomer() {
        // Both rows share material G01, so the goods summary folds them into one line: qty 7,
        // amount 700.
        assertTrue(OUT.contains("billno=FLSQ-404, rm_rcd_settle_ask_goods.rm_materialid_a.number=G01, "
                + "rm_rcd_settle_ask_goods.rm_qty_a=7, rm_rcd_settle_ask_goods.rm_the_apply_rc_a=700"), OUT);
        // The customer summary pairs result customer C01 with dealer C02 and carries the same 700.
        assertTrue(OUT.contains("billno=FLSQ-404, yrpg_rm_cust_merge_co.yrpg_result_base.number=C01, "
                + "yrpg_rm_cust_merge_co.yrpg_dealer_base.number=C02, yrpg_rm_cust_merge_co.yrpg_apply_mer=700"), OUT);
    }

    @Test
    void unsubmitRemovesTheRecords() {
        // After unsubmit, one result row is left for detail 301, and its source bill number is
        // empty.
        assertTrue(OUT.endsWith("[print] rm_rcd_rc_result: 1 行\n  rm_rcd_rc_result_record.rm_business_list=301, "
                + "rm_rcd_rc_result_record.rm_src_bill_no=\n"), OUT);
    }

    @Test
    void submitLeavesADetailWithoutMaterialOutOfTheGoodsSummary() {
        // G02 totals qty 2 and amount 20, while G01 stays at 0. The detail with no material adds
        // to neither line.
        assertTrue(OUT.contains("[operate] submit rm_rcd_settle_ask -> 成功 [19100]\n[print] rm_rcd_settle_ask: 2 行\n"
                + "  rm_rcd_settle_ask_goods.rm_materialid_a.number=G01, rm_rcd_settle_ask_goods.rm_qty_a=0, rm_rcd_settle_ask_goods.rm_the_apply_rc_a=0\n"
                + "  rm_rcd_settle_ask_goods.rm_materialid_a.number=G02, rm_rcd_settle_ask_goods.rm_qty_a=2, rm_rcd_settle_ask_goods.rm_the_apply_rc_a=20\n"), OUT);
    }
}
