/*
 * Checks which approvers each workflow node resolves to by searching the text from Scenario.run
 * for expected lines. Most tests share one run of the base and matrices scenarios, held in
 * MATRICES; the last test makes two runs of its own. Expected lines take two forms: a participant
 * line giving the entity, a number, the node name and the resolved user ids in brackets, and an
 * error line naming a node and an office code that has no approver.
 */
package yrpg.slm.rc.plugin.workflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** W1-W10: the participants of each workflow node. */
class WorkflowParticipantsTest {

    private static final String MATRICES = Scenario.run("workflow/base", "workflow/matrices");

    /**
     * A newline is appended to each expected line, so "-> [20]" cannot match inside "-> [201]".
     */
    private static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line + "\n"), out);
        }
    }

    @Test
    void hospitalReimburseNodesReadTheOfficeMatrix() {
        // Bill 1 gets one approver for each node. Bill 2 gets none for the director, and its
        // province manager node reports office BSC02.
        has(MATRICES, "[workflow] rm_rcd_settle_ask 1 办事处主任 -> [201]", "[workflow] rm_rcd_settle_ask 1 商务经理 -> [202]",
                "[workflow] rm_rcd_settle_ask 1 复合会计 -> [205]",
                // the office director alone may have none
                "[workflow] rm_rcd_settle_ask 2 办事处主任 -> []", "[error] 节点：省公司经理，办事处编码：BSC02未设置对应的审批人");
    }

    @Test
    void rebateConfirmAndEvidenceNodesReadTheOfficeAndTeamMatrix() {
        // Besides the BSC02 gaps, the DF404 error reports that no rebate payment request was found
        // for that bill number.
        has(MATRICES, "[workflow] rm_rcd_calc_result 1 驻外零售/基层会计/结算会计 -> [206]",
                "[workflow] rm_rcd_calc_result 1 集团零售/基层会计/复合会计 -> [207]",
                "[error] 节点：驻外零售/基层会计/结算会计，办事处编码：BSC02未设置对应的审批人",
                "[workflow] yrpg_evidence 1 驻外会计 -> [208]", "[workflow] yrpg_evidence 1 集团会计 -> [209]",
                "[error] 节点：驻外会计，办事处编码：BSC02未设置对应的审批人", "[error] 根据单据编号：DF404查询返利兑付申请单数据为空");
    }

    @Test
    void agreementNodesReadTheirOfficeMatrices() {
        has(MATRICES, "[workflow] rm_rc_agreement_apply 1 办事处主任 -> [210]", "[workflow] rm_rc_agreement_apply 1 省公司经理 -> [212]",
                "[error] 节点：办事处主任，办事处编码：BSC02未设置对应的审批人",
                "[workflow] rm_rc_agreement_apply 1 商务经理 -> [213]", "[error] 节点：商务经理，办事处编码：BSC02未设置对应的审批人",
                "[workflow] rm_rc_agreement_apply 1 集团基层会计 -> [215]", "[error] 节点：集团基层会计，办事处编码：BSC02未设置对应的审批人");
    }

    @Test
    void aMatrixRowWithABlankColumnGivesNoApprover() {
        // The Chinese suffix reads "no approver set".
        String none = "未设置对应的审批人";
        has(MATRICES, "[error] 节点：商务经理，办事处编码：BSC03" + none, "[error] 节点：集团零售/基层会计/复合会计，办事处编码：BSC03" + none,
                "[error] 节点：驻外会计，办事处编码：BSC03" + none, "[error] 节点：省公司经理，办事处编码：BSC03" + none,
                "[error] 节点：集团基层会计，办事处编码：BSC03" + none);
        // A blank matrix column must give no approver at all rather than user id 0.
        assertTrue(!MATRICES.contains("-> [0]"), MATRICES);
    }

    @Test
    void settleAskNodesReadTheColumnTheirFlagNames() {
        // The unmatched case reports that no approval matrix matches, and the region manager on
        // bill 2 resolves to an empty list.
        has(MATRICES, "[workflow] rm_rcd_settle_ask 1 办事处经理 -> [216]", "[workflow] rm_rcd_settle_ask 1 商务经理 -> [220]",
                "[error] 无匹配的审批矩阵！", "[workflow] rm_rcd_settle_ask 1 集团审核 -> [219]",
                "[workflow] rm_rcd_settle_ask 2 区域经理 -> []");
    }

    @Test
    void businessStaffComeFromTheIntegrationFlowAndSalesmenFromTheLedger() {
        // The business staff come from flow query_fe40012, called with 60; the two invoice errors
        // report an invoice that is absent from the invoice business list and one that does not
        // exist.
        String out = Scenario.run("workflow/base", "workflow/salesmen");
        // codes padded to 8 digits; a user not audited is left out
        has(out, "[isc] flow query_fe40012 inputs [60]", "[workflow] rm_rcd_settle_ask 1 商务员 -> [101,102]",
                "[workflow] rm_rcd_settle_ask 1 业务员 -> [301,302]", "[error] 发票业务清单中不存在当前审批单据中的发票！",
                "[error] 发票不存在！");
        // A separate run where the payee of the bill has no business staff, which gives this error
        // instead of a participant list.
        has(Scenario.run("workflow/base", "workflow/no_staff"), "[error] JDE中不存在当前审批单据中兑付对象对应的商务员！");
    }
}
