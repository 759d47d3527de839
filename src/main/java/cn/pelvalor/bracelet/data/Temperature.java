/*
 * One temperature reading with a type code, a calendar time, a source address, a position index
 * out of a total, and the value. isValid checks both a manual flag and the plausibility of the
 * calendar year.
 */
package cn.pelvalor.bracelet.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Temperature {

    public final static int TYPE_LAST = 1;  //手表测量的最近一次体温数据
    public final static int TYPE_NEW_TEST = 2;
    public final static int TYPE_HISTORY = 3;

    public int type = TYPE_LAST;
    public Calendar calendar;
    public String address;
    public int index;
    public int total;
    public float temperature;

    private boolean valid = true;

    /**
     * With current year Y, years Y-1 through Y+1 pass, 2010 also passes, and any other year fails.
     * A null calendar or a false setValid flag fails before the year is read.
     */
    public boolean isValid() {
        if (!valid)
            return false;

        if (null == calendar)
            return false;

        Calendar today = Calendar.getInstance();

        int current_year = today.get(Calendar.YEAR);
        int year = calendar.get(Calendar.YEAR);

        if (year > current_year + 1)
            return false;

        if (year < (current_year - 1) && year != 2010)  // year 2010 is accepted as a special case
            return false;
        return true;
    }

    public void setValid(boolean isValid) {
        valid = isValid;
    }

    @Override
    public String toString() {
        // calendar must be non-null here, because isValid is not consulted before formatting.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(calendar.getTime()) + " " + address + " " + index + "/" + total + " " + temperature;
    }
}
