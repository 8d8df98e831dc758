package yrpg.gmscm.rc.rcd.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GetFieldsHelperTest {

    private static final String BILL = "yrpg_exp_pricelist";
    private static final String ENTRY = "yrpg_entryentity1";

    @Test
    void bothCopiesListTheMetadataFieldsByEntity() {
        Set<String> entryFields = set("yrpg_provcompany", "yrpg_salesteam", "yrpg_mkt_goods", "yrpg_price",
                "yrpg_startdate", "yrpg_enddate", "yrpg_customer");
        Set<String> all = new HashSet<>(entryFields);
        Set<String> header = set("yrpg_pricetype", "status", "enable");
        all.addAll(header);
        Set<String> entryQuery = set(ENTRY + ".id", ENTRY + ".yrpg_provcompany as yrpg_provcompany",
                ENTRY + ".yrpg_salesteam as yrpg_salesteam", ENTRY + ".yrpg_mkt_goods as yrpg_mkt_goods",
                ENTRY + ".yrpg_price as yrpg_price", ENTRY + ".yrpg_startdate as yrpg_startdate",
                ENTRY + ".yrpg_enddate as yrpg_enddate", ENTRY + ".yrpg_customer as yrpg_customer");

        assertEquals(all, new HashSet<>(GetFieldsHelper.getAllFieldsList(BILL)));
        assertEquals(entryFields, new HashSet<>(GetFieldsHelper.getFieldsSkipEntityFieldList(BILL, ENTRY)));
        assertEquals(entryQuery, set(GetFieldsHelper.getSpecifyEntry(BILL, ENTRY).split(",")));
        assertEquals(header, set(GetFieldsHelper.getSpaceEntry(BILL, ENTRY).split(",")));

        assertEquals(all, new HashSet<>(yrpg.slm.rc.plugin.other.GetFieldsHelper.getAllFieldsList(BILL)));
        assertEquals(entryQuery, set(yrpg.slm.rc.plugin.other.GetFieldsHelper.getSpecifyEntry(BILL, ENTRY).split(",")));
        assertEquals(header, set(yrpg.slm.rc.plugin.other.GetFieldsHelper.getSpaceEntry(BILL, ENTRY).split(",")));
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
