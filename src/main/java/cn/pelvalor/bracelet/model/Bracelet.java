/*
 * Mutable record for one device. It holds a numeric id, a device id, a name, longitude and
 * latitude as strings, an alarm flag, a temperature, a status and a time difference.
 */
package cn.pelvalor.bracelet.model;

public class Bracelet {
    /**
     * BraceletsList counts each of these four states separately. Nothing here enforces which state
     * may follow which.
     */
    public enum Status {
        SUCCESS,
        FAIL,
        KNOWN,
        UNKNOWN
    }

    /**
     * Fields are package-private, so BraceletsList reads devid directly in getBraceletInfo.
     */
    int id;
    String devid;
    String name;

    String lng;
    String lat;


    String isAlarm;//是否报警
    String temperature;//体温

    /**
     * Every new instance starts UNKNOWN, and it is counted by getUnknownCount until its status is
     * set.
     */
    Status devStatus = Status.UNKNOWN;

    /**
     * No unit or meaning is applied here, and the value is stored and returned exactly as given.
     */
    long diffTime;

    public int getId(){return id;}
    public String getDevid(){return devid;}
    public String getName(){
        return name;
    }
    public String getLng()
    {
        return lng;
    }
    public String getLat()
    {
        return lat;
    }
    public String getIsAlarm(){
        return isAlarm;
    }
    public String getTemperature(){ return temperature; }
    public void setId(int id){this.id = id;}
    public void setDevid(String devid){this.devid = devid;}
    public void setName(String name){
        this.name = name;
    }
    public void setLng(String lng)
    {
        this.lng = lng;
    }
    public void setLat(String lat)
    {
        this.lat = lat;
    }
    public void setIsAlarm(String isAlarm){this.isAlarm = isAlarm;}
    public void setTemperature(String temperature){this.temperature = temperature;}
    public Status getDevStatus() {return devStatus; }
    public long getDiffTime() { return diffTime; }

    public void setDevStatus(Status devStatus) { this.devStatus = devStatus; }
    public void setDiffTime(long diffTime) { this.diffTime = diffTime; }

}
