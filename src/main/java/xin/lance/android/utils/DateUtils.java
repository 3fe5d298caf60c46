/*
 * Date helpers built on shared SimpleDateFormat instances. They format and parse with a format the
 * caller chooses, give local midnight of today and yesterday, and turn a second count into mm:ss
 * or hh:mm:ss text.
 */
package xin.lance.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat dateTimeMillisFormat;
    public static SimpleDateFormat minuteFormat;
    public static SimpleDateFormat dateCompactFormat;

    static {
        dateTimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        minuteFormat = new SimpleDateFormat("MM-dd HH:mm");
        dateCompactFormat = new SimpleDateFormat("yyyyMMdd");
    }



    public static String formatNow(SimpleDateFormat format) {
        return format.format(new Date());
    }

    /**
     * Any exception from formatting, for example a null date, yields an empty string instead.
     */
    public static String format(Date date, SimpleDateFormat format) {
        try{
            return format.format(date);
        }catch (Exception e) {
            return "";
        }
    }

    public static Date getYesterday() {
        Calendar cal = Calendar.getInstance();
        // Clearing hour, minute, second and millisecond gives local midnight of the current day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Calendar.add rolls across month and year ends, so on the first of a month this gives
        // midnight of the previous month's last day.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    public static Date getToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static String formatDuration(long duration) {
        // Example: 3725 seconds leaves 5 seconds, then 62 minutes leave 2, then 1 hour, giving
        // "01:02:05"; 65 seconds has 0 hours and prints "01:05".
        long secondsRemain = duration % 60;

        duration /= 60;
        long minutesRemain = duration % 60;

        duration /= 60;
        long hours = duration;

        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(twoDigits(hours));
            sb.append(":");
        }
        sb.append(twoDigits(minutesRemain));
        sb.append(":");
        sb.append(twoDigits(secondsRemain));
        return sb.toString();
    }

    private static String twoDigits(long number) {
        StringBuilder sb = new StringBuilder();
        // Pads only 0 to 9 to two digits; larger values print in full, so 125 hours becomes "125".
        if (number >= 0 && number < 10) {
            sb.append("0");
        }
        sb.append(number);
        return sb.toString();
    }

    /**
     * 解析时间字符串
     *
     * @param time
     * @return 解析失败返回null
     */
    public static Date parse(String time, SimpleDateFormat format) {
        // Null input and parse failures both give null, so callers cannot tell them apart from the
        // return value.
        if (time == null)
            return null;
        Date systemDate = null;
        try {
            systemDate = format.parse(time);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return systemDate;
    }

}
