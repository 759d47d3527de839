/*
 * Every URL_ field is written only by setBASE_URL, which the static block runs once at class load,
 * so all of them hold addresses before first use. A caller that copied a URL_ string before a
 * later setBASE_URL keeps the old address, and assigning one URL_ field directly moves only that
 * call, leaving BASE_URL and the others as they were.
 */
package cn.pelvalor.bracelet.util;

/**
 * The app server's addresses: each URL_ field is BASE_URL plus the name of its call. The default
 * base address is the one SelectorSchoolActivity names; the system property "bracelet.baseUrl"
 * overrides it, and setBASE_URL re-points every field (a chosen school, a saved address).
 */
public class RequestConstant {
    public static String BASE_URL;
    public static String URL_LOGIN, URL_REGISTER, URL_BACK, URL_findpwd, URL_XIUGAIINFO, URL_getuserimg;
    public static String URL_GETMYTERMINALS, URL_getterminal, URL_ADDTERMINAL, URL_XIUGAITERMINAL,
            URL_DELETERMINAL, URL_getterminalphoto;
    public static String URL_GETPOS, URL_GETHISTORY, URL_SENDMESSAGE;
    public static String URL_getregion, URL_addregion, URL_edregion, URL_delregion;
    public static String URL_getTermTemperature, URL_getTemperatureConfig, URL_batAdd, URL_getTemperaturelist;
    public static String URL_ALARM_GETLIST, URL_gettuisong, URL_getAPIAddress;

    static {
        // The property is read only here, at class load; setting it afterwards changes nothing
        // until setBASE_URL is called, and AppTestBase does both.
        setBASE_URL(System.getProperty("bracelet.baseUrl", "http://203.0.113.10:800/appserver/"));
    }

    public static void setBASE_URL(String baseUrl) {
        // Adds a missing trailing slash: a base ending in appserver becomes appserver/, so
        // URL_LOGIN ends appserver/login rather than appserverlogin. A null base throws here.
        BASE_URL = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        URL_LOGIN = BASE_URL + "login";
        URL_REGISTER = BASE_URL + "register";
        URL_BACK = BASE_URL + "tuichu";
        URL_findpwd = BASE_URL + "findpwd";
        URL_XIUGAIINFO = BASE_URL + "xiugai";
        URL_getuserimg = BASE_URL + "getuserimg";
        URL_GETMYTERMINALS = BASE_URL + "getterminallist";
        URL_getterminal = BASE_URL + "getterminal";
        URL_ADDTERMINAL = BASE_URL + "addterminal";
        URL_XIUGAITERMINAL = BASE_URL + "xiugaiterminal";
        URL_DELETERMINAL = BASE_URL + "deleterminal";
        URL_getterminalphoto = BASE_URL + "getterminalphoto";
        URL_GETPOS = BASE_URL + "getpos";
        URL_GETHISTORY = BASE_URL + "guiji";
        URL_SENDMESSAGE = BASE_URL + "sendmessage";
        URL_getregion = BASE_URL + "getregion";
        URL_addregion = BASE_URL + "addregion";
        URL_edregion = BASE_URL + "edregion";
        URL_delregion = BASE_URL + "deleregion";
        URL_getTermTemperature = BASE_URL + "getTermTemperatureList";
        URL_getTemperatureConfig = BASE_URL + "getTemperatureConfig";
        // Field names do not always match the call: URL_GETHISTORY goes to guiji, URL_BACK to
        // tuichu and URL_batAdd to reportTemperatureList.
        URL_batAdd = BASE_URL + "reportTemperatureList";
        URL_getTemperaturelist = BASE_URL + "getTemperatureList";
        URL_ALARM_GETLIST = BASE_URL + "getAlarmList";
        URL_gettuisong = BASE_URL + "gettuisong";
        URL_getAPIAddress = BASE_URL + "getAPIAddress";
    }
}
