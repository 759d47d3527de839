// Stand-in for the AMap map SDK's camera change: a new centre and/or zoom.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    /** target null or zoom NaN keeps the camera's own. */
    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition camera) {
        return new CameraPosition(target == null ? camera.target : target, Float.isNaN(zoom) ? camera.zoom : zoom);
    }
}
