/*
 * Holds both kinds of row in one shape: the fields of the other kind keep their Java defaults (0
 * or null), so a caller must look at flag before trusting devid, state, stoptime or terminalCount.
 */
package cn.pelvalor.bracelet.model;

/**
 * One row of the terminal list: a group (flag "111": id, name, vtype, terminalCount) or a terminal
 * (flag "222": id, name, devid, termtype, state, stoptime in seconds).
 */
public class terminal {
    int id;
    String name;
    int vtype;
    int terminalCount;
    /**
     * A string compared by its text; nothing here checks that it is one of the two codes.
     */
    String flag;
    String devid;
    int termtype;
    int state;
    /**
     * Whole seconds in an int, with no conversion here.
     */
    int stoptime;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getVtype() { return vtype; }
    public void setVtype(int vtype) { this.vtype = vtype; }
    public int getTerminalCount() { return terminalCount; }
    public void setTerminalCount(int terminalCount) { this.terminalCount = terminalCount; }
    public String getFlag() { return flag; }
    public void setFlag(String flag) { this.flag = flag; }
    public String getDevid() { return devid; }
    public void setDevid(String devid) { this.devid = devid; }
    public int getTermtype() { return termtype; }
    public void setTermtype(int termtype) { this.termtype = termtype; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getStoptime() { return stoptime; }
    public void setStoptime(int stoptime) { this.stoptime = stoptime; }
}
