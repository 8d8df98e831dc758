/*
 * Checks change and stop from the list of agreement applications. Both open a copy of the latest
 * bill of the chain (source 32) with the same agreement number and rm_if_new set. Change gets
 * apply type B and stop gets C, matching CHANGE and STOP of AgmApplyTypeEnum. Change is refused
 * unless exactly one audited, unstopped agreement is chosen and its chain has no unaudited bill.
 */
package yrpg.gmscm.rc.rcd.agreement.list;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** Change and stop from the list of agreement applications, and the copy they open. */
class AgmApplyAlterationListPluginTest {

    private static final String OUT = Scenario.run("agreement/base", "agreement/list_change");

    @Test
    void changeOpensACopyOfTheLatestBillOfTheChain() {
        assertTrue(OUT.contains("[open] rm_rc_agreement_apply 复制自 32\n[model] rm_rc_agreement_apply\n"
                + "  rm_name=L协议变更, rm_apply_type=B, rm_agm_number=AGM-L, rm_agm_change_main=XYSQ-000131, rm_if_new=true"), OUT);
    }

    @Test
    void stopOpensTheCopyAsAStop() {
        assertTrue(OUT.contains("  rm_name=L协议变更, rm_apply_type=C, rm_agm_number=AGM-L, rm_agm_change_main=XYSQ-000131, rm_if_new=true"), OUT);
    }

    @Test
    void changeIsRefusedForOtherThanOneAuditedLiveAgreement() {
        assertTrue(OUT.contains("[tip] 请选择一条协议进行变更操作！"), OUT);
        assertTrue(OUT.contains("[tip] 单据未审核不允许变更！"), OUT);
        assertTrue(OUT.contains("[tip] 协议已终止不允许进行变更操作！"), OUT);
        assertTrue(OUT.contains("[tip] 协议变更失败! 未审核编号：XYSQ-000137"), OUT);
    }
}
