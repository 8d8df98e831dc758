/*
 * Runs the agreement/base and config/rcd_config scenarios once and checks the configuration form.
 * Its two field lists are offered as value=label combo options taken from the agreement
 * application, and choosing a field sets a type code for it.
 */
package yrpg.gmscm.rc.rcd.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

class RcdConfigFormPluginTest {

    private static final String OUT = Scenario.run("agreement/base", "config/rcd_config");

    @Test
    void fieldListsComeFromTheAgreementApplication() {
        // Each combo option appears as field=label, so the field name and its Chinese label are
        // matched together.
        assertTrue(OUT.contains("[combo] rm_field: ") && OUT.contains("rm_agm_type=协议类型") && OUT.contains("billno=单据编号"), OUT);
        assertTrue(OUT.contains("[combo] yrpg_entry_field: ") && OUT.contains("rm_material=物料"), OUT);
        // rm_rc_coefficient, a field of the agreement application, must not appear with this label
        // in either list.
        assertTrue(!OUT.contains("rm_rc_coefficient=返利系数"), OUT);
    }

    @Test
    void choosingAFieldSetsItsType() {
        // Each pair checks the type code set for one chosen field: A, B, E and C for header
        // fields, and A for an entry field.
        assertTrue(OUT.contains("rm_field=rm_saleorg, rm_field_type=A"), OUT);
        assertTrue(OUT.contains("rm_field=rm_agreement_begin, rm_field_type=B"), OUT);
        assertTrue(OUT.contains("rm_field=rm_if_new, rm_field_type=E"), OUT);
        assertTrue(OUT.contains("rm_field=rm_name, rm_field_type=C"), OUT);
        assertTrue(OUT.contains("yrpg_entry_field=yrpg_rebate_expense, yrpg_field_type=A"), OUT);
    }
}
