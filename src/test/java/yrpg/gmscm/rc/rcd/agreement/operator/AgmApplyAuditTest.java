/*
 * Checks what audit of agreement applications writes. NEW runs the new bill bill_n1 through audit
 * in common mode once for the class, and the other tests run their own scenarios for the other
 * modes, a change, and unaudit with delete. Audit writes the agreement and splits it into
 * configurations. Each configuration is numbered with the agreement number, "_" and a four-digit
 * counter, and has gears, limits and a record carrying the recalculation reason.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** Audit of agreement applications: the agreement and its configuration; unaudit and delete. */
class AgmApplyAuditTest {

    private static final String NEW = Scenario.run("agreement/base", "agreement/bill_n1", "agreement/audit_common");

    @Test
    void auditOfANewApplicationCreatesTheAgreement() {
        // Status C is the audited value of StatusEnum, and the line's rm_row_enable is switched
        // on.
        assertTrue(NEW.contains("billstatus=C, rm_rc_policyrecord_dtl.rm_row_enable=true"), NEW);
        assertTrue(NEW.contains("[print] rm_rc_agreement: 2 行"), NEW);
        assertTrue(NEW.contains("billno=XYSQ-000101, rm_agm_number=AGM-N1, rm_client.number=C01"), NEW);
        assertTrue(NEW.contains("rm_material.number=G01, rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_end=2026-12-31"), NEW);
    }

    @Test
    void commonModeSplitsOneConfigurationPerSubRow() {
        // Mode 0501 is CalcmodeEnum.COMMON. Its model dimension is billno, and each sub row
        // becomes its own configuration, here _0001 and _0002.
        assertTrue(NEW.contains("billno=AGM-N1_0001, rm_calc_mode.number=0501, rm_rc_biz_name=BIZ01, rm_calc_datum_field=yrpg_amount, "
                + "rm_datum_date_field=yrpg_invoice_date, rm_model_dimension=billno, rm_sales_team_number=01"), NEW);
        assertTrue(NEW.contains("billno=AGM-N1_0001, rm_order=1, rm_begin_value=0, rm_end_value=100000, rm_rc_coefficient=0.02"), NEW);
        // a gear whose begin equals its end is open-ended
        assertTrue(NEW.contains("billno=AGM-N1_0002, rm_order=2, rm_begin_value=100000, rm_end_value=9999999999999"), NEW);
        assertTrue(NEW.contains("billno=AGM-N1_0002, rm_limit_value=20, rm_limit_code=TC01"), NEW);
        // The reason names the action. 新增 for a new bill and 变更 for a change (see the change test)
        // are the values of AgmApplyTypeEnum NEW and CHANGE.
        assertTrue(NEW.contains("rm_clause_no=AGM-N1_0002, rm_recalculation_reason=返利协议-新增"), NEW);
        // calculation results of the agreement's line keys are linked, others are not
        assertTrue(NEW.contains("[print] rm_agm_entry_business: 2 行"), NEW);
        // Two link rows are printed in all; K1 of AGM-N1 is tied to business 9002.
        assertTrue(NEW.contains("rm_agm_entry_number=K1, rm_agm_number=AGM-N1, rm_agm_entry_business_e.rm_business_list=9002"), NEW);
    }

    @Test
    void accumulateSubsectionAndBundleModesSplitByGear() {
        // Runs its own scenario, so these configurations are not mixed with those in NEW.
        String out = Scenario.run("agreement/base", "agreement/audit_modes");
        // accumulate: a zero gear first, as the first gear does not start at 0
        assertTrue(out.contains("billno=AGM-A_0001, rm_calc_mode.number=0502, rm_model_dimension=yrpg_cusid"), out);
        // The trailing "\n" pins the coefficient to exactly 0, so a value such as 0.05 would not
        // match.
        assertTrue(out.contains("billno=AGM-A_0001, rm_order=1, rm_begin_value=0, rm_end_value=1000, rm_rc_coefficient=0\n"), out);
        // The added zero gear shifts the entered gears up one order. The gear from 5000 is
        // therefore order 3, and it is open-ended.
        assertTrue(out.contains("billno=AGM-A_0001, rm_order=3, rm_begin_value=5000, rm_end_value=9999999999999"), out);
        // and for the agreement's next line too
        assertTrue(out.contains("billno=AGM-A_0002, rm_order=1, rm_begin_value=0, rm_end_value=2000, rm_rc_coefficient=0\n"), out);
        // subsection starting at 0: no zero gear
        assertTrue(out.contains("billno=AGM-S_0001, rm_order=1, rm_begin_value=0, rm_end_value=1000, rm_rc_coefficient=0.01"), out);
        // With no zero gear added, S keeps its two entered gears and has no order 3.
        assertFalse(out.contains("billno=AGM-S_0001, rm_order=3"), out);
        // bundle: one configuration for the agreement (its lines have their own keys), a coefficient per line and gear
        assertTrue(out.contains("billno=AGM-B_0001, rm_calc_mode.number=0502, rm_model_dimension=yrpg_cusid, rm_rc_policyrecord_dtl=0"), out);
        assertFalse(out.contains("AGM-B_0002"), out);
        assertTrue(out.contains("billno=AGM-B_0001, rm_order=1, rm_begin_value=0, rm_end_value=1000, rm_rc_coefficient=0.05"), out);
        // Line coefficients go into goods rows keyed by the agreement and its configuration, one
        // row per material. TC02's coefficient is exactly 0, pinned by "\n".
        assertTrue(out.contains("billno=AGM-B, rm_billno=AGM-B_0001, rm_materiel=TC01, rm_rc_coefficient=0.06"), out);
        assertTrue(out.contains("billno=AGM-B, rm_billno=AGM-B_0001, rm_materiel=TC02, rm_rc_coefficient=0\n"), out);
    }

    @Test
    void auditOfAChangeUpdatesTheAgreementAndReplacesItsConfiguration() {
        // Runs after bill_n1, so AGM-N1 already exists. The change updates it rather than adding
        // one: still two rows, with the new name and end date 2026-09-30.
        String out = Scenario.run("agreement/base", "agreement/bill_n1", "agreement/change");
        assertTrue(out.contains("[print] rm_rc_agreement: 2 行"), out);
        assertTrue(out.contains("rm_name=2026年度协议（变更）, rm_rc_policyrecord_dtl.rm_material.number=G01, "
                + "rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_date_end=2026-09-30"), out);
        assertTrue(out.contains("rm_rc_policyrecord_dtl.rm_material.number=G02"), out);
        // The gear table still holds two rows, so the old gears are replaced rather than added to.
        // The first gear now ends 2026-09-30 with coefficient 0.04.
        assertTrue(out.contains("[print] rm_rc_config_gear: 2 行\n  billno=AGM-N1_0001, rm_end_date=2026-09-30, rm_rc_coefficient=0.04"), out);
        assertTrue(out.contains("rm_clause_no=AGM-N1_0002, rm_recalculation_reason=返利协议-变更"), out);
    }

    @Test
    void unauditAndDeleteClearTheConfiguration() {
        String out = Scenario.run("agreement/base", "agreement/bill_n1", "agreement/clear");
        // After unaudit, all three configuration tables print 0 rows. Delete likewise leaves no
        // main configuration.
        assertTrue(out.contains("[operate] unaudit rm_rc_agreement_apply -> 成功 [1]\n[print] rm_rc_config_main: 0 行\n"
                + "[print] rm_rc_config_gear: 0 行\n[print] rm_rc_config_goods: 0 行"), out);
        assertTrue(out.contains("[operate] delete rm_rc_agreement_apply -> 成功 [1]\n[print] rm_rc_config_main: 0 行"), out);
    }
}
