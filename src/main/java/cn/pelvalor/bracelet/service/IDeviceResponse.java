/*
 * Callbacks for replies from a connected device, each tagged with the device MAC so one listener
 * can tell devices apart; SyncDataManager's per-device task implements it and moves through its
 * steps on these replies.
 */
package cn.pelvalor.bracelet.service;

import cn.pelvalor.bracelet.data.Temperature;
import cn.pelvalor.bracelet.data.TemperatureCycle;

import java.util.Calendar;

public interface IDeviceResponse {
    void onTemperature(String MAC, Temperature data);
    void onTemperature(String MAC, boolean bStart);
    void onDeviceTime(String MAC, Calendar calendar);
    void notifyResponse(String MAC, boolean bSuccess);
    void unnotifyResponse(String MAC, boolean bSuccess);
    void onSetTemperatureCycle(String MAC, boolean bSuccess);
    void onSetDeviceTime(String MAC, boolean bSuccess);
    void onTemperatureCycle(String MAC, TemperatureCycle cycle);
}
