package yrpg.gmscm.rc.rcd.apply.integservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;
import yrpg.Scenario;

class UpdateInvoiceAmountIntegServiceTest {

    @Test
    void updateInvoiceTakesTheOrgPriceThenTheTeamPriceValidOnTheInvoiceDate() {
        String out = Scenario.run("update_invoice");
        assertTrue(out.contains("[service] UpdateIntegService.updateInvoice -> true"), out);
        // org + goods with type 02 first; the team's type 03 price of the same goods does not replace it
        assertTrue(out.contains("billno=INV1, yrpg_can_offset_price=12.5"), out);
        // no org entry: team + goods, type 03 only (a type 02 list for that team is not taken)
        assertTrue(out.contains("billno=INV2, yrpg_can_offset_price=8"), out);
        // its org entry has ended by the invoice date: left alone, and not retried by team
        assertTrue(out.contains("billno=INV3, yrpg_can_offset_price=5"), out);
        // dated on the entry's end date: inside the range
        assertTrue(out.contains("billno=INV4, yrpg_can_offset_price=12.5"), out);
        // no entry at all
        assertTrue(out.contains("billno=INV5, yrpg_can_offset_price=0"), out);
    }

    @Test
    void updateInvoiceOfNoInvoicesAnswersFalse() {
        String out = Host.run("{\"steps\": [{\"service\": \"UpdateIntegService\", \"method\": \"updateInvoice\","
                + " \"args\": [[]]}]}");
        assertTrue(out.contains("[service] UpdateIntegService.updateInvoice -> false"), out);
    }
}
