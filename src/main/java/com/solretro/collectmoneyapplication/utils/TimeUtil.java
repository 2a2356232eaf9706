/*
 * Formats millisecond timestamps as date strings, turns cent amounts into decimal text, and
 * computes millisecond boundaries of years, months and days in the device's default time zone.
 * Every boundary goes through getCalendar, which clears all fields first, so each one lands on
 * midnight. A stop value is the start of the next period, so a range test is start <= t < stop.
 * getDifferenceDay is the one parsing method, and it works in UTC.
 */
package com.solretro.collectmoneyapplication.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具, 月份从1开始, 时间段为[开始, 结束)
 */
public class TimeUtil {

    /**
     * A new SimpleDateFormat is made per call because the class isn't thread-safe. Locale.CHINA
     * fixes the digits and text, while the time zone is the device default.
     */
    private static String format(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
    }

    /**
     * yyyy-MM-dd
     */
    public static String getDateDay(long ms) {
        return format(ms, "yyyy-MM-dd");
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String getDateDefault(long ms) {
        return format(ms, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * yyyy-MM-dd HH:mm (签名用)
     */
    public static String getDateDefaultMin(long ms) {
        return format(ms, "yyyy-MM-dd HH:mm");
    }

    /**
     * yyyy-MM-dd HH:mm
     */
    public static String getDateMinute(long ms) {
        return format(ms, "yyyy-MM-dd HH:mm");
    }

    /**
     * MM-dd
     */
    public static String getDateMonthDay(long ms) {
        return format(ms, "MM-dd");
    }

    /**
     * MM-dd HH:mm
     */
    public static String getDateMonthDayMinute(long ms) {
        return format(ms, "MM-dd HH:mm");
    }

    /**
     * M月d日
     */
    public static String getDateDayChinese(long ms) {
        return format(ms, "M月d日");
    }

    /**
     * 分转为元, 保留num位小数
     */
    public static String holdDecimals(long cents, int num) {
        // movePointLeft(2) divides by 100 exactly, then the value is rounded half-up to num
        // places, and toPlainString avoids exponent notation. For example, cents 12345 with num 1
        // gives 123.45 and then "123.5"; cents -5 with num 2 gives "-0.05"; cents 150 with num 0
        // gives "2".
        return BigDecimal.valueOf(cents).movePointLeft(2).setScale(num, RoundingMode.HALF_UP).toPlainString();
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getMonth() {
        // Calendar.MONTH is 0-based, so adding 1 gives 1–12 to match the month parameters of the
        // other methods.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    /**
     * 某月的天数
     */
    public static int getMonthLastDay(int year, int month) {
        // getActualMaximum accounts for leap years, so month 2 gives 29 in a leap year and 28
        // otherwise.
        Calendar calendar = getCalendar(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static long getYearStartTime(int year) {
        return getCalendar(year, 1, 1).getTimeInMillis();
    }

    public static long getYearStopTime(int year) {
        // The end is exclusive: the first instant of the next year.
        return getCalendar(year + 1, 1, 1).getTimeInMillis();
    }

    public static long getMonthStartTime(int year, int month) {
        return getCalendar(year, month, 1).getTimeInMillis();
    }

    public static long getMonthStopTime(int year, int month) {
        Calendar calendar = getCalendar(year, month, 1);
        // add rolls the year over, so month 12 ends at the start of January of year + 1.
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static long getDayStartTime(int year, int month, int day) {
        return getCalendar(year, month, day).getTimeInMillis();
    }

    public static long getDayStopTime(int year, int month, int day) {
        Calendar calendar = getCalendar(year, month, day);
        // Adding one day crosses month and year ends, so day 31 of month 12 ends at day 1 of month
        // 1 of the next year. On a daylight-saving change day the span is not 24 hours.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    private static Calendar getCalendar(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the hour, minute, second and millisecond that getInstance fills with the
        // current time. The calendar stays lenient, so an out-of-range value rolls over instead of
        // throwing: month 13 becomes January of the next year.
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar;
    }

    /**
     * 时间转为yyyyMMdd的数字
     */
    public static long getDateArraysStr(long ms) {
        return getDateArraysStr(ms, 0);
    }

    /**
     * 时间加上addMonth个月后转为yyyyMMdd的数字
     */
    public static long getDateArraysStr(long ms, int addMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.add(Calendar.MONTH, addMonth);
        // The date is formatted as 8 digits and parsed as a number, so results compare in date
        // order. Calendar.add clamps the day: day 31 of month 1 plus one month lands on the last
        // day of month 2.
        return Long.parseLong(format(calendar.getTimeInMillis(), "yyyyMMdd"));
    }

    /**
     * 两个yyyyMMdd日期相差的天数(end-start), 格式错误时为0
     */
    public static long getDifferenceDay(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Both strings are parsed in UTC, so no daylight-saving shift occurs and the difference is
        // a whole number of 86,400,000 ms days. A start after the end gives a negative count, and
        // a parse failure gives 0, the same as equal dates.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return (format.parse(end).getTime() - format.parse(start).getTime()) / (24 * 60 * 60 * 1000L);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
