package cn.pelvalor.bracelet.bluetooth.search.response;

import cn.pelvalor.bracelet.bluetooth.search.SearchResult;

/**
 * Called on the main thread: a search starts, finds devices (each advertisement seen), and ends
 * by itself (stopped) or by stopSearch or a new search (canceled).
 */
public interface SearchResponse {

    void onSearchStarted();

    /**
     * May repeat the same device, once for each advertisement seen.
     */
    void onDeviceFounded(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}
