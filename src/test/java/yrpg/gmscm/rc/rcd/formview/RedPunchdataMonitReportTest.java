package yrpg.gmscm.rc.rcd.formview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** R4, the red-punch monitor: the month's red punch against invoices, the year's plan and totals. */
class RedPunchdataMonitReportTest {

    private static final String[] OUT = Scenario.run("report/base", "report/redpunch_monit").split("\\[open] ");

    @Test
    void withoutDatesOrPeriodTheQueryIsRefused() {
        assertTrue(OUT[1].contains("[tip] 请选择开始时间！"), OUT[1]);
        assertTrue(OUT[2].contains("[tip] 请选择结束时间！"), OUT[2]);
        assertTrue(OUT[3].contains("[tip] 请选择发票期间！"), OUT[3]);
        assertFalse(OUT[3].contains("[report]"), OUT[3]);
    }

    @Test
    void monthAndYearAmountsPerPeriodOrgAndTeam() {
        assertTrue(OUT[4].contains("[report] yrpg_redpunch_data_monit: 2 行"), OUT[4]);
        // two audited red punches of the month (40 + 110) against the month's invoices (2000 + 1000, CV left out);
        // the year counts the audited red punches (not the 25 in status A) and the invoices of both periods;
        // progress is the year's red punch against its plan
        assertTrue(OUT[4].contains("yrpg_periodcode=P03, yrpg_periodname=3月, yrpg_orgcode=HS01, yrpg_orgname=华东公司, "
                + "yrpg_saleteamcode=T01, yrpg_saleteamname=一队, yrpg_mon_redpunch_amount=150, yrpg_mon_invoice_amount=3000, "
                + "yrpg_year_redpuch_amount=1000, yrpg_year_puchsum_amount=150, yrpg_year_puchsum_invoice=4000, "
                + "yrpg_redpunch_ratio=5, yrpg_year_puchsum_ratio=0.0375, yrpg_puchsum_sche=0.15"), OUT[4]);
        assertTrue(OUT[4].contains("yrpg_saleteamcode=T02, yrpg_saleteamname=二队, yrpg_mon_redpunch_amount=300, "
                + "yrpg_mon_invoice_amount=1000, yrpg_year_redpuch_amount=800, yrpg_year_puchsum_amount=400, "
                + "yrpg_year_puchsum_invoice=1000, yrpg_redpunch_ratio=30, yrpg_year_puchsum_ratio=0.4, yrpg_puchsum_sche=0.5"), OUT[4]);
        assertTrue(OUT[4].contains("[columns] yrpg_periodcode, yrpg_periodname, yrpg_orgcode, yrpg_orgname, yrpg_saleteamcode, "
                + "yrpg_saleteamname, yrpg_mon_redpunch_amount, yrpg_mon_invoice_amount, yrpg_year_redpuch_amount"), OUT[4]);
    }

    @Test
    void aPeriodOfAnEarlierYearTakesThatYearsPlanAndTotals() {
        // the bill's red punch counts once, though the bill has two business lines
        assertTrue(OUT[7].contains("yrpg_periodcode=P2003, yrpg_periodname=2020年3月, yrpg_orgcode=HS01, yrpg_orgname=华东公司, "
                + "yrpg_saleteamcode=T01, yrpg_saleteamname=一队, yrpg_mon_redpunch_amount=60, yrpg_mon_invoice_amount=600, "
                + "yrpg_year_redpuch_amount=300, yrpg_year_puchsum_amount=60, yrpg_year_puchsum_invoice=600"), OUT[7]);
    }

    @Test
    void headerFiltersNarrowTheRows() {
        assertTrue(OUT[5].contains("[report] yrpg_redpunch_data_monit: 1 行") && OUT[5].contains("yrpg_saleteamcode=T02"), OUT[5]);
        // a text column keeps the quotes of its value
        assertTrue(OUT[6].contains("[report] yrpg_redpunch_data_monit: 1 行") && OUT[6].contains("yrpg_saleteamcode=T02"), OUT[6]);
    }
}
