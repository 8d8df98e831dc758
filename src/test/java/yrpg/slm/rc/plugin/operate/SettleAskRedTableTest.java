/*
 * Runs the settle scenarios through Scenario.run and searches the returned output text for
 * expected log lines with String.contains. The base and red_table scenarios run once together, and
 * four tests share that output through OUT; the last test makes its own run from a scenario
 * without a current period. Each assertion passes the whole output as its failure message, so a
 * failing test prints everything the run produced. Lines are matched as fragments, so the order in
 * which the run prints them is not checked.
 */
package yrpg.slm.rc.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** Red-letter tables of a price-change application, its invoice change records, its expense, and a push to it. */
class SettleAskRedTableTest {

    /**
     * Computed once when the class loads, so these tests cannot change the setup between them.
     */
    private static final String OUT = Scenario.run("settle/base", "settle/red_table");

    @Test
    void submitChecksTheRedLetterTables() {
        // A refused submit lists no ids in its brackets and gives its reason on the next line,
        // indented by two spaces. Joining this prefix to each message ties the reason to a refusal
        // rather than to the same text elsewhere in the output.
        String refused = "[operate] submit rm_rcd_settle_ask -> 失败 []\n  ";
        // The reasons are a number that is not 16 or 20 digits, tax at or above the amount, one
        // table number with differing amounts, totals unequal to the red amount, a table already
        // used by an earlier bill, and a missing attachment.
        assertTrue(OUT.contains(refused + "当前红字信息表只能上传16位或20位纯数字，请检查后重新提交！"), OUT);
        assertTrue(OUT.contains(refused + "当前存在红字信息表税额大于等于金额的情况，请检查后重新提交！"), OUT);
        assertTrue(OUT.contains(refused + "当前存在相同红字信息表编号下金额和税额不同的情况，请检查后重新提交！"), OUT);
        assertTrue(OUT.contains(refused + "红字信息表金额和税额的总额不等于本次红冲金额，请检查后重新提交！"), OUT);
        assertTrue(OUT.contains(refused + "历史单据中已存在当前上传的红字信息表，请检查后重新提交！"), OUT);
        assertTrue(OUT.contains(refused + "请上传红字信息表附件，或删除旧的红字信息表附件重新上传！"), OUT);
        // a bill with its table's attachment passes
        assertTrue(OUT.contains("[operate] submit rm_rcd_settle_ask -> 成功 [416]"), OUT);
    }

    @Test
    void auditRecordsTheInvoicePriceChangeAndPushesIt() {
        // The audit hands the new record's number to the integration flow as its only input.
        assertTrue(OUT.contains("[isc] flow slm_rc_530_JDE_RedBillDataPush inputs [[\"TJJL-000001\"]]"), OUT);
        // Shared prefix of the three entry rows of record TJJL-000001, which differ only from the
        // change type onward.
        String record = "billno=TJJL-000001, yrpg_settle_no=FLSQ-416, yrpg_invoice_no=FP001, yrpg_business.number=C01, yrpg_entryentity.yrpg_change_type=";
        assertTrue(OUT.contains(record + "1, yrpg_entryentity.yrpg_qty=33.33, yrpg_entryentity.yrpg_price=30, "
                + "yrpg_entryentity.yrpg_invoice_amount=1000, yrpg_entryentity.yrpg_code_billid=1960239385945322496"), OUT);
        // Type 2 carries the type 1 price and amount negated (30 to -30, 1000 to -1000); only type
        // 1 is checked for a code bill id.
        assertTrue(OUT.contains(record + "2, yrpg_entryentity.yrpg_qty=33.33, yrpg_entryentity.yrpg_price=-30, yrpg_entryentity.yrpg_invoice_amount=-1000"), OUT);
        assertTrue(OUT.contains(record + "3, yrpg_entryentity.yrpg_qty=33.33, yrpg_entryentity.yrpg_price=24, yrpg_entryentity.yrpg_invoice_amount=800"), OUT);
    }

    @Test
    void expenseGoesOntoTheRowsAndTicketBusinessOntoTheResult() {
        assertTrue(OUT.contains("billno=FLSQ-417, entryentity.rm_rebate_expense.number=1102"), OUT);
        assertTrue(OUT.contains("rm_rcd_rc_result_biz.id=302, rm_rcd_rc_result_biz.yrpg_rm_ticket_business.number=TB01"), OUT);
    }

    @Test
    void pushFromAResultStampsTheCurrentPeriod() {
        // The period appears in two forms, FY2026.M12 as the period number and 202612 as the
        // financial period.
        assertTrue(OUT.contains("[push] result_to_settle_ask -> 1 张 rm_rcd_settle_ask\n  rm_account_org=GS01, rm_sale_org=SO01, "
                + "yrpg_sales_team=01, yrpg_if_botp=true, yrpg_periodnum=FY2026.M12, yrpg_financial_period=202612"), OUT);
        // Links the new bill back to result bill 300, row 302, with 500 as the amount to apply.
        assertTrue(OUT.contains("rm_the_apply_rc=500, rm_src_billid=300, rm_src_bill_rowid=302, rm_src_bill_no=FLJG-R1"), OUT);
    }

    @Test
    void pushWithNoCurrentPeriodLeavesThePeriodNumberEmpty() {
        String out = Scenario.run("settle/push_no_period");
        // The line must end right after yrpg_if_botp=true, so no period fields may follow it.
        assertTrue(out.contains("[push] result_to_settle_ask -> 1 张 rm_rcd_settle_ask\n  yrpg_if_botp=true\n"), out);
    }
}
