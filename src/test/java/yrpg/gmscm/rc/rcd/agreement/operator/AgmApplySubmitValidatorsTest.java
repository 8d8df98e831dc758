/*
 * Submits six bills in one operation through the validators scenario. Each validator must refuse
 * only its own bills, and every message is printed under the bill's id.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** The submit validators, on one submit of six bills: each refuses its own bills and no others. */
class AgmApplySubmitValidatorsTest {

    private static final String OUT = Scenario.run("agreement/base", "agreement/validators");

    @Test
    void onlyTheBillsNoValidatorRefusesAreSubmitted() {
        // The bracket lists the ids that went through, 12 and 16. Bills 11, 13, 14 and 15 are each
        // refused by a message below.
        assertTrue(OUT.contains("[operate] submit rm_rc_agreement_apply -> 失败 [12,16]"), OUT);
    }

    @Test
    void aConfiguredAgreementTypeNeedsAnUpstreamRow() {
        assertTrue(OUT.contains("  11: 该协议类型下进货上游不允许为空！"), OUT);
    }

    @Test
    void commonModeRefusesOverlappingSubRows() {
        assertTrue(OUT.contains("  13: 物料明细行存在日期范围交叉，请检查后重新提交！"), OUT);
    }

    @Test
    void overlapWithAnotherAgreementIsRefusedForEveryBillOfTheSubmit() {
        String message = ": 物料明细行1:（协议类型+物料）维度下与其他协议日期范围交叉，请检查后重新提交！";
        assertTrue(OUT.contains("  14" + message), OUT);
        assertTrue(OUT.contains("  15" + message), OUT);
    }

    @Test
    void subRowsWithoutADateAreLeftOutOfTheChecksAndAnOrgWithoutConfigurationPasses() {
        // A second submit, where no bill goes through, refuses 15001 and 15002 for sub-row overlap
        // and cross-agreement overlap respectively.
        assertTrue(OUT.contains("[operate] submit rm_rc_agreement_apply -> 失败 []\n  15001: 物料明细行存在日期范围交叉，请检查后重新提交！\n"
                + "  15002: 物料明细行1:（协议类型+物料）维度下与其他协议日期范围交叉，请检查后重新提交！"), OUT);
    }
}
