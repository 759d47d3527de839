/*
 * A measurement schedule made of weekdays, a begin and end time of day, and an interval. The
 * defaults span 0:00 to 24:00 with an interval of 30.
 */
package cn.pelvalor.bracelet.data;

import java.util.ArrayList;

public class TemperatureCycle {

    public final static int DEFAULT_INTERVAL = 30;  //默认间隔

    public ArrayList<Integer> arrayWeekDays = new ArrayList<>();    //测量周期
    public int beginH = 0;  //开始时
    public int beginM = 0;  //开始分
    public int endH = 24;   //结束时
    public int endM = 0;    //结束分
    public int interval = DEFAULT_INTERVAL; //测量间隔

    @Override
    public String toString() {
        // Minutes are not zero-padded, so 8:05 prints as 8:5.
        return String.format("%s %d:%d-%d:%d %d", arrayWeekDays.toString(), beginH, beginM, endH, endM, interval);
    }
}
