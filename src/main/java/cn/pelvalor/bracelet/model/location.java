/*
 * A plain data holder: each of its sixteen fields has one getter and one setter that only read or
 * write it, with nothing computed, checked or converted, so a JSON binder that goes through
 * accessors fills and reads every field.
 */
package cn.pelvalor.bracelet.model;

/**
 * One position of a terminal (getpos) or one point of its track (guiji); lat and lng are raw GPS.
 */
public class location {
    int terminalid;
    int locate;
    double lng;
    double lat;
    /**
     * Both times stay as the server's text; nothing here parses them, so a caller that compares or
     * sorts them must parse them first.
     */
    String recvtime;
    String gpstime;
    int sarnumber;
    /**
     * power, speed, altitude, gsm, stoptime and mileage are plain ints with no range check, so a
     * missing JSON key leaves 0, which cannot be told apart from a real zero.
     */
    int power;
    int speed;
    int altitude;
    int gsm;
    boolean openlbs;
    int stoptime;
    boolean oline;
    int direct;
    int mileage;

    public int getTerminalid() { return terminalid; }
    public void setTerminalid(int terminalid) { this.terminalid = terminalid; }
    public int getLocate() { return locate; }
    public void setLocate(int locate) { this.locate = locate; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public String getRecvtime() { return recvtime; }
    public void setRecvtime(String recvtime) { this.recvtime = recvtime; }
    public String getGpstime() { return gpstime; }
    public void setGpstime(String gpstime) { this.gpstime = gpstime; }
    public int getSarnumber() { return sarnumber; }
    public void setSarnumber(int sarnumber) { this.sarnumber = sarnumber; }
    public int getPower() { return power; }
    public void setPower(int power) { this.power = power; }
    public int getSpeed() { return speed; }
    public void setSpeed(int speed) { this.speed = speed; }
    public int getAltitude() { return altitude; }
    public void setAltitude(int altitude) { this.altitude = altitude; }
    public int getGsm() { return gsm; }
    public void setGsm(int gsm) { this.gsm = gsm; }
    /**
     * getOpenlbs and getOline use the get prefix rather than is; bean-style binders such as
     * fastjson still map them to openlbs and oline.
     */
    public boolean getOpenlbs() { return openlbs; }
    public void setOpenlbs(boolean openlbs) { this.openlbs = openlbs; }
    public int getStoptime() { return stoptime; }
    public void setStoptime(int stoptime) { this.stoptime = stoptime; }
    public boolean getOline() { return oline; }
    public void setOline(boolean oline) { this.oline = oline; }
    public int getDirect() { return direct; }
    public void setDirect(int direct) { this.direct = direct; }
    public int getMileage() { return mileage; }
    public void setMileage(int mileage) { this.mileage = mileage; }
}
