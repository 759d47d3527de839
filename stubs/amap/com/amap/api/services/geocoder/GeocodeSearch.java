// Stand-in for the AMap search SDK's geocoder, whose server can't be reached: answers with an address made from the point it is given.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/** No place data can be had here: the formatted address is the point itself, "lat,lng" with six decimals. */
public class GeocodeSearch {
    public static final String GPS = "gps";
    /** The result code of a search that succeeded, as the callers check it. */
    private static final int SUCCESS = 1000;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Answers later on the main thread through onRegeocodeSearched with code 1000 (success). */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        // Radius and coordinate type go unused here; AMap's geocoder sends both with the point.
        final String address = String.format(Locale.US, "%.6f,%.6f", query.point.getLatitude(), query.point.getLongitude());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(address)), SUCCESS);
            }
        });
    }
}
