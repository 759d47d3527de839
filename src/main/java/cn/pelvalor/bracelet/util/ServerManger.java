package cn.pelvalor.bracelet.util;

import com.litesuits.http.LiteHttp;

/**
 * Holds the one HTTP client that every RequestUtil call shares.
 */
public class ServerManger {
    private static ServerManger instance;
    private final LiteHttp liteHttp = new LiteHttp();

    /**
     * Synchronized so that concurrent first calls still share one client; once created it is never
     * replaced.
     */
    public static synchronized ServerManger instance() {
        if (instance == null) {
            instance = new ServerManger();
        }
        return instance;
    }

    public LiteHttp getLiteHttp() {
        return liteHttp;
    }
}
