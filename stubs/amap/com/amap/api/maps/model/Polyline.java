// Stand-in for the AMap map SDK's polyline: a line the app added, read back through its getters.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<LatLng>(options.points);
        width = options.width;
        color = options.color;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
