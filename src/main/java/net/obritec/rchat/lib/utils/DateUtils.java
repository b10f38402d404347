/*
 * Converts between the current time as whole seconds since the Unix epoch and a formatted date
 * string in the default time zone.
 */
package net.obritec.rchat.lib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static long getUnixTimeStamp() {
        return (new Date()).getTime()/1000;
    }

    public static String getDateString(long unixTimeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyy HH:mm:ss");
        return sdf.format(new Date(unixTimeStamp * 1000));
    }

}
