package cn.pelvalor.bracelet.data;

/**
 * One school from getAPIAddress: its number, its name and its server's base address (public
 * fields, which fastjson binds).
 */
public class IPAddress {
    /**
     * id has no getter here, so it is read straight from the field.
     */
    public String id;
    public String name;
    /**
     * Base address of the school's server; setBASE_URL adds a trailing slash when it lacks one.
     */
    public String ipaddress;

    public String getName() {
        return name;
    }

    public String getIpaddress() {
        return ipaddress;
    }
}
