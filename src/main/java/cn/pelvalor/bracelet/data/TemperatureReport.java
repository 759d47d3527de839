/*
 * A temperature report for one terminal, holding an int terminal id plus the measurement date and
 * temperature as strings, each bound to a fastjson key.
 */
package cn.pelvalor.bracelet.data;

import com.alibaba.fastjson.annotation.JSONField;

public class TemperatureReport {
    /**
     * As an int, terminalid reads 0 until it is set.
     */
    @JSONField(name = "terminalid")
    public int terminalid;

    @JSONField(name = "measureDate")
    public String measureDate;

    @JSONField(name = "temperature")
    public String temperature;

    public int getTerminalid() {
        return terminalid;
    }

    public String getMeasureDate() {
        return measureDate;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTerminalid(int terminalid) {
        this.terminalid = terminalid;
    }

    public void setMeasureDate(String measureDate) {
        this.measureDate = measureDate;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }
}
