/*
 * Rebuilds the monthly end-date entry of each non-custom business end-date record after its
 * operation commits. afterExecuteOperationTransaction reads the record's day-of-month setting and
 * asks findDatesForDay for one date per month of the current year. It then replaces all entry rows
 * and saves every changed record in one call. onPreparePropertys loads every field of
 * rm_business_end_data, so the flag, the day and the entry are present on the data entities.
 */
package yrpg.gmscm.rc.rcd.config;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

public class BusinessEndDateOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The year is read once, so every record in the batch gets dates for the same year.
        int nowYear = LocalDate.now().getYear();
        List<DynamicObject> saveDyList = new ArrayList<>();
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject bill : dynamicObjects) {
            boolean yrpgSfCustom = bill.getBoolean("yrpg_sf_custom");
            // Records flagged custom keep their entry rows untouched and are not saved again.
            if (!yrpgSfCustom) {
                int rmEveryMonthDay = bill.getInt("rm_every_month_day");
                Map<Integer, Date> datesForDay = findDatesForDay(nowYear, rmEveryMonthDay);
                DynamicObjectCollection rmEndDataEntry = bill.getDynamicObjectCollection("rm_end_data_entry");
                // Old rows are removed first, so repeated runs leave exactly twelve rows, one per
                // month.
                rmEndDataEntry.clear();
                for (Integer month : datesForDay.keySet()) {
                    DynamicObject newEntry = rmEndDataEntry.addNew();
                    newEntry.set("rm_entry_month", month);
                    newEntry.set("rm_entry_end_date", datesForDay.get(month));
                }
                saveDyList.add(bill);
            }
        }
        // When every record is custom, the save call is skipped.
        if (!saveDyList.isEmpty()) {
            SaveServiceHelper.save(saveDyList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> endDateFields = GetFieldsHelper.getAllFieldsList("rm_business_end_data");
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(endDateFields);
    }

    // 每月取指定日期，超出当月天数时取当月最后一天
    public static Map<Integer, Date> findDatesForDay(int year, int dayToFind) {
        Map<Integer, Date> resultMap = new HashMap<>();
        for (int month = 1; month <= 12; month++) {
            YearMonth yearMonth = YearMonth.of(year, month);
            LocalDate localDate;
            // Example: day 31 gives the 30th in April and the last day of February, the 28th or
            // 29th depending on the year; a day of zero or less makes LocalDate.of throw.
            if (dayToFind <= yearMonth.lengthOfMonth()) {
                localDate = LocalDate.of(year, month, dayToFind);
            } else {
                localDate = yearMonth.atEndOfMonth();
            }
            // Each date is midnight at the start of that day in the JVM's default time zone.
            Date date = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
            resultMap.put(month, date);
        }

        return resultMap;
    }
}
