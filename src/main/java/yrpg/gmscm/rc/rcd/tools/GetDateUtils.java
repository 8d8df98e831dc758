/*
 * Date helpers that find period boundaries (month, quarter and half-year ends, day starts and
 * ends) and test month membership, mostly with Joda LocalDate in the JVM default time zone.
 * Quarter and half-year ends are found by stepping forward a month at a time until the month is
 * one of the listed end months.
 */
package yrpg.gmscm.rc.rcd.tools;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class GetDateUtils {

    /**
     * The quarter-end loop stops at the first month found here, so it takes at most two steps.
     */
    private static final int[] MONTH_OF_QUARTER_END = {3, 6, 9, 12};
    private static final int[] MONTH_OF_HALF_YEAR_END = {6, 12};

    /**
     * 获取指定日期的季度末
     * @param today
     * @return
     */
    public static Date getEndDayOfQuarter(Date today){
        LocalDate localDate = new LocalDate(today);
        int monthOfYear = localDate.getMonthOfYear();
        // Example: 2024-05-17 has month 5, one step gives 2024-06-17, and month 6 is a quarter
        // end, so the result is June 30. Only the month matters, so clamping the day of month
        // while stepping is harmless.
        while(!isQuarterMonth(monthOfYear)){
            // 获取指定日期的月份不为季末月份，往后推一个月，一直找到季末月份为止
            localDate = localDate.plusMonths(1);
            monthOfYear = localDate.getMonthOfYear();
        }
        // LocalDate.toDate gives midnight at the start of that last day, not its end; pass it
        // through toDayEnd when an inclusive upper bound is needed.
        return  localDate.dayOfMonth().withMaximumValue().toDate();
    }

    /**
     * 获取指定月份的最后日期
     * @param today
     * @return
     */
    public static Date getEndDayOfMonth(Date today){
        LocalDate localDate = new LocalDate(today);
        return localDate.dayOfMonth().withMaximumValue().toDate();
    }

    /**
     * 获取指定日期的半年最后一天
     * @param today
     * @return
     */
    public static Date getEndDayOfHalfYear(Date today){
        LocalDate localDate = new LocalDate(today);
        int monthOfYear = localDate.getMonthOfYear();
        // Steps at most five months; for example 2024-01-10 moves to June and returns June 30.
        while(!isHalfYearMonth(monthOfYear)){
            localDate = localDate.plusMonths(1);
            monthOfYear = localDate.getMonthOfYear();
        }
        return  localDate.dayOfMonth().withMaximumValue().toDate();
    }

    private static boolean isQuarterMonth(int month){
        return Arrays.stream(MONTH_OF_QUARTER_END).anyMatch(t -> t == month);
    }

    private static boolean isHalfYearMonth(int month){
        return Arrays.stream(MONTH_OF_HALF_YEAR_END).anyMatch(t -> t == month);
    }

    /**
     * 获取天结束时间
     * @param date
     * @return
     */
    public static Date toDayEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The result is always 23:59:59.999, so it bounds the whole day inclusively.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * 获取当天开始时间
     * @param now
     * @return
     */
    public static Date toDayStart(Date now){
        // Joda computes the start of the day, so the result is the first valid instant even when
        // midnight falls in a daylight-saving gap.
        return new LocalDate(now).toDateTimeAtStartOfDay().toDate();
    }

    /**
     * 获取下一天开始时间
     * @param now
     * @return
     */
    public static Date toNextDayStart(Date now){
        // The start of the following day suits an exclusive upper bound, as in date <
        // toNextDayStart(d).
        return new LocalDate(now).plusDays(1).toDateTimeAtStartOfDay().toDate();
    }

    /**
     * 判断一个是否是月末最后一天
     * @param now
     * @return
     */
    public static boolean isMonthEndDay(Date now){
        LocalDate localDate = new LocalDate(now);
        // 获取指定日的那天
        int nowDayOfMonth = localDate.getDayOfMonth();
        // 获取指定日期的月最大日期（如31）
        int dayOfMonth = localDate.dayOfMonth().withMaximumValue().getDayOfMonth();
        // For example Feb 29 2024 gives true, and Feb 28 2024 gives false because 2024 is a leap
        // year.
        return nowDayOfMonth == dayOfMonth;
    }

    /**
     * 获得该月第一天
     *
     * @param date
     * @return
     */
    public static Date getStartDayOfMonth(Date date) {
        LocalDate localDate = new LocalDate(date);
        return localDate.dayOfMonth().withMinimumValue().toDate();
    }

    /**
     * 获得该月最后一天时间
     * @param today
     * @return
     */
    public static Date getEndDayEndTimeOfMonth(Date today){
        LocalDateTime localDate = new LocalDateTime(today);
        // Trace for Jan 15 10:30: the day becomes Jan 31, the time is reset to 00:00, then Feb 1
        // 00:00, minus one second gives Jan 31 23:59:59.000. The milliseconds are zero, unlike the
        // .999 from toDayEnd.
        return localDate.dayOfMonth()
                .withMaximumValue()
                .withMillisOfDay(0)
                .plusDays(1)
                .minusSeconds(1)
                .toDate();
    }

    /**
     * 从当前日期减去N天
     *
     * @param n 天数
     * @return
     */
    public static Date getLastnDate(int n) {
        Calendar cd = Calendar.getInstance();
        cd.setTime(new Date(System.currentTimeMillis()));
        // The offset counts from the current moment and keeps its time of day; a negative n moves
        // forward.
        cd.add(Calendar.DATE, -n);
        return cd.getTime();
    }

    /**
     * 加一个月
     * @param date
     * @return
     */
    public static Date addOneMonth(Date date){
        LocalDateTime localDate = new LocalDateTime(date);
        // Subtracting minus one month adds a month; Joda clamps the day, so Jan 31 2024 becomes
        // Feb 29 2024.
        LocalDateTime localDateTime = localDate.minusMonths(-1);
        return localDateTime.toDate();
    }

    /**
     * 减一个月
     * @param date
     * @return
     */
    public static Date subtractOneMonth(Date date){
        LocalDateTime localDate = new LocalDateTime(date);
        // The day is clamped as well, so Mar 31 2024 gives Feb 29 2024.
        LocalDateTime localDateTime = localDate.minusMonths(1);
        return localDateTime.toDate();
    }


    /**
     * 判断日期是不是指定月份之间
     * @param sourceDate    需要判断的日期
     * @param monthDate     指定月份
     * @return（true：在指定月份之间；false：不在指定月份之间）
     */
    public static boolean isBetweenMonth(Date sourceDate,Date monthDate){
        // Both dates drop their time of day, so only calendar dates are compared.
        LocalDate monthLocalDate = new LocalDate(monthDate);
        LocalDate sourceLocalDate = new LocalDate(sourceDate);
        //获取本月第一天
        LocalDate minDate =  monthLocalDate.dayOfMonth().withMinimumValue();
        //获取本月最后一天
        LocalDate maxDate = monthLocalDate.dayOfMonth().withMaximumValue();
        // Both bounds are inclusive, so the first and last days of the month return true.
        if (!minDate.isAfter(sourceLocalDate) && !maxDate.isBefore(sourceLocalDate)) {
            //判断需要判断的日期不早于最小日期，不晚于最大日期
            return true;
        }
        return false;
    }

    /**
     * 判断日期是不是指定月份之间
     * @param startDate      区间开始时间
     * @param endDate       区间结束时间
     * @param monthDate     指定月份
     * @return 开始时间不晚于本月第一天且结束时间不晚于本月最后一天时返回false，否则返回true
     */
    public static boolean isBetweenMonth(Date startDate,Date endDate,Date monthDate){
        LocalDate monthLocalDate = new LocalDate(monthDate);
        LocalDate startLocalDate = new LocalDate(startDate);
        LocalDate endLocalDate = new LocalDate(endDate);
        //获取本月第一天
        LocalDate minDate =  monthLocalDate.dayOfMonth().withMinimumValue();
        //获取本月最后一天
        LocalDate maxDate = monthLocalDate.dayOfMonth().withMaximumValue();
        // Returns false only when the start is on or before the month's first day and the end is
        // on or before its last day. For March 2024, start Feb 20 with end Mar 10 gives false,
        // while start Mar 5 gives true.
        if (!minDate.isBefore(startLocalDate) && !endLocalDate.isAfter(maxDate)) {
            return false;
        }
        return true;
    }

}
