/*
 * Runs the config/business_end_date scenario and checks that saving a setting that is not custom
 * fills in monthly end dates for the current year, while a custom setting keeps its own dates. The
 * expected year and February end come from the clock.
 */
package yrpg.gmscm.rc.rcd.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

class BusinessEndDateOpPluginTest {

    @Test
    void saveGivesANonCustomSettingTwelveMonthlyEndDates() {
        String out = Scenario.run("config/business_end_date");
        // The year is read at test time, so the expected dates follow the calendar the test runs
        // in.
        int year = Year.now().getValue();
        assertTrue(out.contains("[print] rm_business_end_data: 13 行"), out);
        // February ends on the 29th in a leap year (2024-02-29) and on the 28th otherwise
        // (2025-02-28).
        assertTrue(out.contains("id=1, rm_end_data_entry.rm_entry_month=2, rm_end_data_entry.rm_entry_end_date=" + year + "-02-"
                + (Year.isLeap(year) ? "29" : "28")), out);
        assertTrue(out.contains("id=1, rm_end_data_entry.rm_entry_month=12, rm_end_data_entry.rm_entry_end_date=" + year + "-12-31"), out);
        // a custom setting keeps its own dates
        assertTrue(out.contains("id=2, rm_end_data_entry.rm_entry_month=1, rm_end_data_entry.rm_entry_end_date=2026-01-15"), out);
    }
}
