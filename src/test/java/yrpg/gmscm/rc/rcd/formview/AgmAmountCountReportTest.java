package yrpg.gmscm.rc.rcd.formview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** R1, the 申折总额 report: estimated, approved and declared amounts per period, company, team, customer and fee type. */
class AgmAmountCountReportTest {

    /** One part per report step: what the user saw after opening the report. */
    private static final String[] OUT = Scenario.run("report/base", "report/amount_count").split("\\[open] ");

    @Test
    void withoutAPeriodTheQueryIsRefused() {
        assertTrue(OUT[1].contains("[tip] 会计期间不能为空！"), OUT[1]);
        assertFalse(OUT[1].contains("[report]"), OUT[1]);
        // a cleared period is refused too
        assertTrue(OUT[5].contains("[tip] 会计期间不能为空！") && !OUT[5].contains("[report]"), OUT[5]);
    }

    @Test
    void amountsPerLineFromCalcResultsRebateResultsAndApplyRecords() {
        assertTrue(OUT[2].contains("[report] yrpg_agm_amount_count: 3 行"), OUT[2]);
        // audited 150 is replaced by the approved 120; the unaudited 20 stays an estimate
        assertTrue(OUT[2].contains("yrpg_custom=客户甲, yrpg_custom_id=60, rm_rebate_expense=1101, yrpg_types_of_fee=下游, "
                + "rm_rebate_expense_id=90, yrpg_company=华东公司, yrpg_redness_total=40, yrpg_low_op_total=10, yrpg_public_total=5, "
                + "yrpg_charge_against=15, yrpg_declare_total=70, yrpg_unsure_rc_amount=20, yrpg_sure_rc_amount=120, "
                + "yrpg_declared_en_route=25, yrpg_predict_total=140, yrpg_sure_undeclare_total=50"), OUT[2]);
        // type 0102 shows the main body; type 0103 and the other period are left out
        assertTrue(OUT[2].contains("yrpg_custom=主体丙, yrpg_custom_id=62, rm_rebate_expense=1102, yrpg_types_of_fee=商业"), OUT[2]);
        assertTrue(OUT[2].contains("yrpg_declare_total=110, yrpg_unsure_rc_amount=0, yrpg_sure_rc_amount=180, "
                + "yrpg_declared_en_route=0, yrpg_predict_total=180, yrpg_sure_undeclare_total=70"), OUT[2]);
        assertTrue(OUT[2].contains("yrpg_custom=客户乙, yrpg_custom_id=61") && OUT[2].contains("yrpg_unsure_rc_amount=30, yrpg_sure_rc_amount=null, "
                + "yrpg_declared_en_route=null, yrpg_predict_total=30"), OUT[2]);
        assertTrue(OUT[2].contains("[columns] yrpg_period, yrpg_sales_team_name, yrpg_custom, yrpg_types_of_fee, yrpg_company, "
                + "yrpg_redness_total, yrpg_low_op_total, yrpg_public_total, yrpg_declare_total, yrpg_unsure_rc_amount, "
                + "yrpg_sure_rc_amount, yrpg_predict_total, yrpg_sure_undeclare_total"), OUT[2]);
    }

    @Test
    void headerFiltersAndTheCustomerFilterNarrowTheLines() {
        assertTrue(OUT[3].contains("[report] yrpg_agm_amount_count: 1 行\n  yrpg_period=3月") && OUT[3].contains("yrpg_custom=客户甲"), OUT[3]);
        // customer 61 is the customer of a 0101 line and only the customer (not main body) of a 0102 line
        assertTrue(OUT[4].contains("[report] yrpg_agm_amount_count: 1 行") && OUT[4].contains("yrpg_custom=客户乙"), OUT[4]);
    }
}
