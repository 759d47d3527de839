/*
 * An alarm event. toString builds a multi-line Chinese message from the device name, the time, and
 * a label looked up in alarmString by alarmcode. The measured temperature is added only for
 * temperature alarms, and the device-id line always comes last.
 */
package cn.pelvalor.bracelet.model;

import android.text.TextUtils;

public class AlarmInfo {

    /**
     * Both codes are indices into alarmString: 21 selects the heart-rate label and 24 the
     * temperature label.
     */
    public static final int ALARM_HEARTRATE = 21;    // 心率报警
    public static final int ALARM_TEMPERATURE = 24;  // 体温报警

    public String name;
    public int alarmcode;
    public String sgpstime;
    public String temperature;
    public String devid;

    /**
     * The array is indexed directly by alarmcode and has 26 entries. Entry 0 is empty, so code 0
     * produces a blank label, and any code outside 0..25 throws ArrayIndexOutOfBoundsException in
     * toString.
     */
    public static final String[] alarmString = {"",
                                                "离线超时",
                                                "超速报警",
                                                "信号丢失",
                                                "主电源掉电",
                                                "低电量报警",
                                                "进入一级围栏报警",
                                                "越出一级围栏报警",
                                                "进入二级围栏报警",
                                                "越出二级围栏报警",
                                                "进入三级围栏报警",
                                                "越出三级围栏报警",
                                                "紧急报警",
                                                "疲劳驾驶",
                                                "拆除报警",
                                                "车辆非法点火",
                                                "车辆非法位移",
                                                "非法开门",
                                                "GNSS模块发生故障",
                                                "GNSS天线未接或被剪断",
                                                "GNSS天线短路",
                                                "心率异常报警",
                                                "外出报警",
                                                "基站离线报警",
                                                "温度报警",
                                                "设备关机报警"};

    public AlarmInfo() {
    }

    @Override
    public String toString() {
        String ret = String.format("%s在%s\n触发%s", name, sgpstime, alarmString[alarmcode]);

        // Both the temperature code and a non-empty reading are required. TextUtils.isEmpty treats
        // null as empty, so a null temperature is skipped.
        if ((alarmcode == ALARM_TEMPERATURE) && !TextUtils.isEmpty(temperature)) {
            ret += "\n测量体温为:" + temperature;
        }

        // A null devid appears as the text null.
        String devid_info = "设备号：" + devid;
        ret += "\n" + devid_info;
        return ret;
    }
}
