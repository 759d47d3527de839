/*
 * A past temperature record with a name, measurement date, temperature and alarm flag, all strings
 * bound to fastjson keys of the same names.
 */
package cn.pelvalor.bracelet.data;

import com.alibaba.fastjson.annotation.JSONField;

public class TemperatureHistory {

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "measureDate")
    public String measureDate;

    @JSONField(name = "temperature")
    public String temperature;

    /**
     * isAlarm is text rather than a boolean and is returned exactly as it was set.
     */
    @JSONField(name = "isAlarm")
    public String isAlarm;

    public String getName() {
        return name;
    }

    public String getMeasureDate() {
        return measureDate;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getIsAlarm() {
        return isAlarm;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMeasureDate(String measureDate) {
        this.measureDate = measureDate;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setIsAlarm(String isAlarm) {
        this.isAlarm = isAlarm;
    }
}
