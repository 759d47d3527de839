/*
 * Temperature-measurement settings, each held as a String and bound to a fastjson key of the same
 * name. The getters and setters only copy field values, with no parsing, conversion or range
 * checks. Any numeric or time meaning in these values has to be interpreted outside this class.
 */
package cn.pelvalor.bracelet.data;

import com.alibaba.fastjson.annotation.JSONField;

public class TemperatureConfig {

    /**
     * The explicit JSON name keeps the wire key fixed even if the Java field is renamed.
     */
    @JSONField(name = "dataReportingInterval")
    public String dataReportingInterval;

    @JSONField(name = "temperatureInterval")
    public String temperatureInterval;

    @JSONField(name = "temperaturePeriod")
    public String temperaturePeriod;

    @JSONField(name = "temperatureThreshold")
    public String temperatureThreshold;

    /**
     * Start and end are separate strings, and nothing here checks that start comes before end or
     * that either value is well formed.
     */
    @JSONField(name = "temperatureTimestart")
    public String temperatureTimestart;

    @JSONField(name = "temperatureTimeend")
    public String temperatureTimeend;

    public String getDataReportingInterval() {
        return dataReportingInterval;
    }

    public String getTemperatureInterval() {
        return temperatureInterval;
    }

    public String getTemperaturePeriod() {
        return temperaturePeriod;
    }

    public String getTemperatureThreshold() {
        return temperatureThreshold;
    }

    public String getTemperatureTimestart() {
        return temperatureTimestart;
    }

    public String getTemperatureTimeend() {
        return temperatureTimeend;
    }

    public void setDataReportingInterval(String dataReportingInterval) {
        this.dataReportingInterval = dataReportingInterval;
    }

    public void setTemperatureInterval(String temperatureInterval) {
        this.temperatureInterval = temperatureInterval;
    }

    public void setTemperaturePeriod(String temperaturePeriod) {
        this.temperaturePeriod = temperaturePeriod;
    }

    public void setTemperatureThreshold(String temperatureThreshold) {
        this.temperatureThreshold = temperatureThreshold;
    }

    public void setTemperatureTimestart(String temperatureTimestart) {
        this.temperatureTimestart = temperatureTimestart;
    }

    public void setTemperatureTimeend(String temperatureTimeend) {
        this.temperatureTimeend = temperatureTimeend;
    }
}
