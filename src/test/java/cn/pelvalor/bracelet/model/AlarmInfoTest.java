/*
 * Checks the text that AlarmInfo.toString builds: name and time, the alarm kind, an optional
 * reading line, then the device id.
 */
package cn.pelvalor.bracelet.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmInfoTest {
    @Test
    public void textNamesTheAlarmAndOnlyATemperatureAlarmItsReading() {
        // Code 24 is the temperature alarm and adds the reading; an empty reading drops that line,
        // and code 21 leaves the reading out even when one is set.
        assertEquals("张小明在2024-05-06 08:30:00\n触发温度报警\n测量体温为:37.8\n设备号：C00000000001", alarm(24, "37.8").toString());
        assertEquals("张小明在2024-05-06 08:30:00\n触发温度报警\n设备号：C00000000001", alarm(24, "").toString());
        assertEquals("张小明在2024-05-06 08:30:00\n触发心率异常报警\n设备号：C00000000001", alarm(21, "37.8").toString());
    }

    private static AlarmInfo alarm(int code, String temperature) {
        AlarmInfo a = new AlarmInfo();
        a.name = "张小明";
        a.sgpstime = "2024-05-06 08:30:00";
        a.alarmcode = code;
        a.temperature = temperature;
        a.devid = "C00000000001";
        return a;
    }
}
