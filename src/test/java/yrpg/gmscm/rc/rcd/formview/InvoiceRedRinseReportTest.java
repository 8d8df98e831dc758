/*
 * Runs the report/base and report/red_rinse scenarios once and checks the R3 report step by step,
 * with OUT split at each opening. Each row compares an invoice's price with the price its list
 * allows. The red-punchable amount is the price gap times the quantity.
 */
package yrpg.gmscm.rc.rcd.formview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

/** R3: invoice lines priced above their price list, with the amount that can be red-punched. */
class InvoiceRedRinseReportTest {

    private static final String[] OUT = Scenario.run("report/base", "report/red_rinse").split("\\[open] ");

    @Test
    void withoutADateRangeTheQueryIsRefused() {
        // The first step is refused for a missing start value, and the second for a missing end
        // value.
        assertTrue(OUT[1].contains("[tip] 开始值不能为空！"), OUT[1]);
        assertTrue(OUT[2].contains("[tip] 结束值不能为空！"), OUT[2]);
        assertFalse(OUT[2].contains("[report]"), OUT[2]);
    }

    @Test
    void linesPricedByTheCustomerZoneAndAreaPriceLists() {
        assertTrue(OUT[3].contains("[report] yrpg_invoice_red_rinse: 3 行"), OUT[3]);
        // two lines of one invoice make one row: (10 - 8) x (5 + 3)
        assertTrue(OUT[3].contains("yrpg_cus=60, yrpg_custom=客户甲, yrpg_price=10, yrpg_provincial_company=江苏省公司, "
                + "yrpg_can_offset_price=8, yrpg_invoice_num=N1, billno=FP1, yrpg_goods_name=商品一, yrpg_goods_trade_code=TC01, "
                + "yrpg_can_be_red=16, yrpg_qty=8\n"), OUT[3]);
        // (12 - 9) x 2 = 6.
        assertTrue(OUT[3].contains("yrpg_price=12, yrpg_provincial_company=江苏省公司, yrpg_can_offset_price=9, yrpg_invoice_num=N2, "
                + "billno=FP2, yrpg_goods_name=商品二, yrpg_goods_trade_code=TC02, yrpg_can_be_red=6, yrpg_qty=2\n"), OUT[3]);
        // Since 2 / 4 gives a gap of 0.5 over the allowed 4.5, this line's price is 5.
        assertTrue(OUT[3].contains("yrpg_can_offset_price=4.5, yrpg_invoice_num=N3, billno=FP3") && OUT[3].contains("yrpg_can_be_red=2, yrpg_qty=4\n"), OUT[3]);
        assertTrue(OUT[3].contains("[columns] yrpg_invoice_date, yrpg_period, yrpg_company, yrpg_sales_team, yrpg_custom, "
                + "yrpg_price, yrpg_provincial_company, yrpg_can_offset_price, yrpg_invoice_num, billno, yrpg_goods_name, "
                + "yrpg_goods_trade_code, yrpg_can_be_red, yrpg_qty\n"), OUT[3]);
    }

    @Test
    void carryStatusCustomerAndHeaderFiltersNarrowTheLines() {
        // The carry status, customer and header filters together leave only FP3.
        assertTrue(OUT[4].contains("[report] yrpg_invoice_red_rinse: 1 行") && OUT[4].contains("billno=FP3"), OUT[4]);
    }
}
