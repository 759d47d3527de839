// Stand-in for the AMap map SDK's marker: a point the app added, with its title, snippet, icon and info window.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {
    private final AMap map;
    private volatile LatLng position;
    private volatile String title;
    private volatile String snippet;
    private final BitmapDescriptor icon;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Shows the info window the map's InfoWindowAdapter gives for this marker inside the MapView. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) map.hideInfoWindow();
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    public void remove() {
        map.removeMarker(this);
    }

    /** A tap on this marker: the app sets no marker listener, so it shows the marker's info window. */
    public void performClick() {
        showInfoWindow();
    }
}
