package yrpg.slm.rc.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** The policy checks on save and the approval of an agreement application. */
class PolicyOperationsTest {

    private static final String OUT = Scenario.run("agreement/base", "agreement/save_checks");

    @Test
    void saveRefusesBadSubRows() {
        assertTrue(OUT.contains("-> 失败 []\n  当前产品子明细中日期范围超出基本信息中的日期范围！"), OUT);
        assertTrue(OUT.contains("-> 失败 []\n  当前产品子明细中存在日期范围重叠的数据，请核实后重新选择！"), OUT);
        assertTrue(OUT.contains("-> 失败 []\n  第1行产品明细计算公式所涉及的子明细字段存在空值，请检查后填写！"), OUT);
        // overlapping sub-rows are allowed when the line's calculation is not 0501
        assertTrue(OUT.contains("[operate] save rm_rc_agreement_apply -> 成功 [23]"), OUT);
    }

    @Test
    void approvalEnablesEveryLineAndSubRow() {
        assertTrue(OUT.contains("[operate] approvesuccess rm_rc_agreement_apply -> 成功 [23]"), OUT);
        assertTrue(OUT.contains("billno=XYSQ-000223, rm_rc_policyrecord_dtl.rm_row_enable=true, "
                + "rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.yrpg_row_enable=true"), OUT);
    }
}
