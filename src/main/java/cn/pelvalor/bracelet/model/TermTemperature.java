package cn.pelvalor.bracelet.model;

/**
 * A student's bracelet with its last temperature, as getTermTemperatureList rows give it.
 */
public class TermTemperature {
    String name;
    /**
     * Kept as text and may be null; StudentArrayAdapter colours a null reading grey.
     */
    String temperature;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTemperature() { return temperature; }
    public void setTemperature(String temperature) { this.temperature = temperature; }
}
