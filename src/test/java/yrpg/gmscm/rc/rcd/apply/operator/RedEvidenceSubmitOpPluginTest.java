/*
 * Runs the settle/base and settle/red_evidence scenarios once and checks what submitting a
 * red-evidence bill sends to the CallBackWriteRedEvidence flow. It also checks the refusal
 * messages. The flow input maps each row id to its overdue days, under 终端 and 一级商. The expected
 * day counts are worked out from today's date, so they stay valid whenever the tests run.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

class RedEvidenceSubmitOpPluginTest {

    private static final String OUT = Scenario.run("settle/base", "settle/red_evidence");

    @Test
    void submitSendsTheOverdueDaysOfTheGoodBill() {
        // The count is days from 2020-01-01 to today less the team's 10 allowed days. For example,
        // on 2020-02-01 it would be 31 - 10 = 21.
        long overdue = ChronoUnit.DAYS.between(LocalDate.of(2020, 1, 1), LocalDate.now()) - 10;
        assertTrue(OUT.contains("[isc] flow CallBackWriteRedEvidence inputs [{\"终端\":[{5121:0}],\"一级商\":[{5121:" + overdue + "}]}]"), OUT);
        assertTrue(OUT.contains("[operate] submit yrpg_red_evidence -> 失败 [512]"), OUT);
    }

    @Test
    void aTeamWithoutAnOverdueSettingAllowsNoDays() {
        // With no overdue setting nothing is subtracted, so the count is the full span from
        // 2020-01-01.
        long overdue = ChronoUnit.DAYS.between(LocalDate.of(2020, 1, 1), LocalDate.now());
        assertTrue(OUT.contains("[isc] flow CallBackWriteRedEvidence inputs [{\"终端\":[{17061:0}],\"一级商\":[{17061:" + overdue + "}]}]\n"
                + "[operate] submit yrpg_red_evidence -> 成功 [17006]"), OUT);
    }

    @Test
    void aRowWithoutAnInvoiceDateHasNoOverdueDays() {
        // A row with no invoice date yields an empty map under 一级商, while 终端 still reports 0.
        assertTrue(OUT.contains("[isc] flow CallBackWriteRedEvidence inputs [{\"终端\":[{17071:0}],\"一级商\":[{}]}]\n"
                + "[operate] submit yrpg_red_evidence -> 成功 [17007]"), OUT);
    }

    @Test
    void submitRefusesMissingAttachmentsAndTooLargeAmounts() {
        // One bill can collect several messages. 510 fails both for the missing attachment and for
        // a negative amount.
        assertTrue(OUT.contains("  510: 单据HZPZ-510未上传附件,请上传后提交！\n  510: 单据HZPZ-510本次一级商上传金额需要>=0！"), OUT);
        assertTrue(OUT.contains("  511: 单据HZPZ-511本次一级商上传金额 + 一级商已上传金额不能大于返利金额"), OUT);
        assertTrue(OUT.contains("  511: 单据HZPZ-511本次终端上传金额 + 一级商已上传金额不能大于返利金额"), OUT);
    }
}
