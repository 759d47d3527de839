/*
 * Reports each device's sync start and its final success or failure.
 */
package cn.pelvalor.bracelet.service;

public interface ISyncDataResponse {
    void onOneStart(String MAC);
    void onOneEnd(String MAC, boolean result);
}
