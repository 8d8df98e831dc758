/*
 * Runs the report/base and report/protocol_in scenarios once and checks the R2 report step by
 * step. OUT is split at each report opening. Rebates are shown per fee type with their sales base
 * and proportion: type 0101 against its customer's flow list, and 0102 against its main body's
 * invoices.
 */
package yrpg.gmscm.rc.rcd.formview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** R2: pending and paid rebates against sales per period, province company, team and customer. */
class ClientProtocolInReportTest {

    /**
     * split takes a regex, so the bracket is escaped. OUT[0] is the text before the first opening,
     * and OUT[n] is the n-th report step.
     */
    private static final String[] OUT = Scenario.run("report/base", "report/protocol_in").split("\\[open] ");

    @Test
    void withAnEmptyPeriodTheQueryIsRefused() {
        assertTrue(OUT[1].contains("[tip] 会计期间不能为空！"), OUT[1]);
        assertFalse(OUT[1].contains("[report]"), OUT[1]);
    }

    @Test
    void rebatesPerFeeTypeWithSalesAndProportion() {
        // Four lines are expected. The first has proportion 150 / 2000 = 0.075, with the paid 150
        // in yrpg_down_delivery.
        assertTrue(OUT[2].contains("[report] yrpg_client_protocol_in: 4 行"), OUT[2]);
        // 0101 against the flow list of its customer, 0102 against the invoices of its main body (CV left out)
        assertTrue(OUT[2].contains("yrpg_custom_n=主体丙, rm_customer=60, rm_rc_type=客户返利, status=1, rm_rebate_expense=1101, "
                + "rm_cope_rc=150, yrpg_sales_amount=2000, yrpg_un_down_delivery=0, yrpg_un_business_delivery=0, "
                + "yrpg_un_end_delivery=0, yrpg_down_delivery=150, yrpg_business_deliver=0, yrpg_end_delivery=0, yrpg_proportion=0.075"), OUT[2]);
        // This status 0 line has its 20 counted as not yet delivered, in yrpg_un_down_delivery.
        assertTrue(OUT[2].contains("rm_customer=60, rm_rc_type=客户返利, status=0, rm_rebate_expense=1101, rm_cope_rc=20, "
                + "yrpg_sales_amount=2000, yrpg_un_down_delivery=20"), OUT[2]);
        assertTrue(OUT[2].contains("rm_customer=61, rm_rc_type=客户返利, status=1, rm_rebate_expense=1101, rm_cope_rc=30, yrpg_sales_amount=600"), OUT[2]);
        // A type 0102 line puts its 200 in yrpg_business_deliver, and 200 / 4000 gives proportion
        // 0.05.
        assertTrue(OUT[2].contains("rm_rc_type=主体返利, status=1, rm_rebate_expense=1102, rm_cope_rc=200, yrpg_sales_amount=4000, "
                + "yrpg_un_down_delivery=0, yrpg_un_business_delivery=0, yrpg_un_end_delivery=0, yrpg_down_delivery=0, "
                + "yrpg_business_deliver=200, yrpg_end_delivery=0, yrpg_proportion=0.05"), OUT[2]);
        assertTrue(OUT[2].contains("[columns] yrpg_period_n, yrpg_company_n, yrpg_sales_team_n, yrpg_custom_n, yrpg_sales_amount"), OUT[2]);
    }

    @Test
    void headerFiltersNarrowTheLines() {
        assertTrue(OUT[3].contains("[report] yrpg_client_protocol_in: 3 行"), OUT[3]);
        // The header filters leave three of the four lines and drop the status 0 one.
        assertFalse(OUT[3].contains("status=0"), OUT[3]);
    }

    @Test
    void aCustomerFilterKeepsTheMainBodyLinesOfType0102() {
        // Filtering on customer 61 keeps one 0102 line whose customer is 61, shown under main body
        // 主体丙.
        assertTrue(OUT[4].contains("[report] yrpg_client_protocol_in: 1 行\n  yrpg_period_n=3月, yrpg_company_n=江苏省公司, "
                + "yrpg_sales_team_n=一队, yrpg_custom_n=主体丙, rm_customer=61, rm_rc_type=主体返利"), OUT[4]);
    }
}
