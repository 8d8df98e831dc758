package yrpg.gmscm.rc.rcd.calcrule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

class RcCalculateRuleFormPluginTest {

    @Test
    void saveTagsTheFormulaFromTheRebateTypesDataSource() {
        String out = Scenario.run("agreement/base", "config/calculate_rule");
        assertTrue(out.contains("number=R01, rm_rc_config_biz_info.number=BIZ01, rm_formula_field=([yrpg_qty]+[yrpg_price])*2, "
                + "yrpg_agreement_field=rm_rc_coefficient"), out);
        // an unknown name cancels the save: the stored formula and its converted form still agree
        assertTrue(out.contains("[tip] 未查找到对应字段！\n[print] rm_rc_calculate_rule: 2 行\n"
                + "  number=R01, rm_formula=(销量+单价)*2, rm_formula_field=([yrpg_qty]+[yrpg_price])*2"), out);
        // a name inside a longer name keeps to its own token
        assertTrue(out.contains("number=R01, rm_formula_field=([yrpg_qty]+[yrpg_total_qty])/2"), out);
    }
}
