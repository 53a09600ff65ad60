package com.nordatra.eseenet.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeSettingUtils {

    /** "yyyy-MM-dd HH:mm" 转为毫秒，后面多出的秒会被忽略 */
    public static long getTimeMillis(String time) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(time).getTime();
    }

    public static String getDate(int year, int month, int day, int hour, int minute) {
        return String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
    }
}
