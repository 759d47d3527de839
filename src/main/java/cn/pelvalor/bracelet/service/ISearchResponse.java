/*
 * Callbacks for the start, stop and cancellation of a device scan, and for each device found.
 */
package cn.pelvalor.bracelet.service;

import cn.pelvalor.bracelet.data.Temperature;

public interface ISearchResponse {
    void onSearchStarted();
    void onDeviceFounded(Temperature temperature);
    void onSearchStopped();
    void onSearchCanceled();
}
