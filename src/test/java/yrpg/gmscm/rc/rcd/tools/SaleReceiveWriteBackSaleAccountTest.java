/*
 * Runs the sale_receive scenario and checks, through the Isc call log, that a sale-receive event
 * sends its JSON to the budget-push flow exactly once.
 */
package yrpg.gmscm.rc.rcd.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Isc;
import yrpg.Scenario;

class SaleReceiveWriteBackSaleAccountTest {

    @Test
    void saleReceiveEventPushesItsJsonToTheBudgetFlow() {
        Scenario.run("sale_receive");
        assertEquals(1, Isc.calls().size());
        // Each recorded call is an array: index 0 holds the flow name, and index 1 holds the
        // inputs.
        assertEquals("CallBackWriteRebateBudgetPush", Isc.calls().get(0)[0]);
        // The inputs must be a list holding one parsed JSON array, equal to this one bill with
        // number SR001 and amount 100.
        assertEquals(List.of(JSON.parseArray("[{\"billno\": \"SR001\", \"amount\": 100}]")), Isc.calls().get(0)[1]);
    }
}
