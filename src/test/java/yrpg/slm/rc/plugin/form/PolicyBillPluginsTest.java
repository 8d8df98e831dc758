/*
 * Runs the agreement/base and agreement/lines scenarios once and checks the policy checks of the
 * agreement application's bill form. Submit is refused for duplicate product and fee type, dates
 * outside the header range, or overlapping sub-rows. Enabled rows cannot be deleted, and new rows
 * copy the header dates and the line above's rule and expense.
 */
package yrpg.slm.rc.plugin.form;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** The policy checks of the agreement application's bill form: submit, and deleting and adding rows. */
class PolicyBillPluginsTest {

    private static final String OUT = Scenario.run("agreement/base", "agreement/lines");

    @Test
    void submitRefusesBadLinesBeforeTheOperation() {
        // Each expected message directly follows a number printed just before the step, so the
        // fragment pins which step raised it.
        assertTrue(OUT.contains("40\n[error] 当前产品明细中存在产品+费用类型重复的数据！"), OUT);
        assertTrue(OUT.contains("41\n[error] 当前产品子明细中日期范围超出基本信息中的日期范围！"), OUT);
        assertTrue(OUT.contains("42\n[error] 当前产品子明细中存在日期范围重叠的数据，请核实后重新选择！"), OUT);
        // a sub-row without dates is skipped, and the submit goes on
        assertTrue(OUT.contains("43\n[do] submit rm_rc_agreement_apply"), OUT);
    }

    @Test
    void enabledRowsCannotBeDeleted() {
        // Deleting an enabled line and an enabled sub-row each raises its own error.
        assertTrue(OUT.contains("44\n[error] 当前产品明细行已生效，禁止删除！\n[error] 当前产品子明细行已生效，禁止删除！"), OUT);
        assertTrue(OUT.contains("  rm_rc_policyrecord_dtl[1]\n    seq=2, yrpg_calculate_rule=R01"), OUT);
        // No line with material G02 appears anywhere in the log.
        assertTrue(!OUT.contains("rm_material=G02"), OUT);
    }

    @Test
    void newRowsTakeTheHeaderDatesAndTheLineAboveRuleAndExpense() {
        // Both new sub-rows take the header range 2026-01-01 to 2026-12-31, and the new line takes
        // rule R01 and expense 1101 from the line above.
        assertTrue(OUT.contains("  rm_rc_policyrecord_dtl[1]\n    seq=2, yrpg_calculate_rule=R01, yrpg_rebate_expense=1101\n"
                + "    rm_rc_policy_dtl_dtl[0]\n      seq=1, rm_date_begin=2026-01-01, rm_date_end=2026-12-31\n"
                + "    rm_rc_policy_dtl_dtl[1]\n      seq=2, rm_date_begin=2026-01-01, rm_date_end=2026-12-31"), OUT);
    }
}
