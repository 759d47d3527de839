// Stand-in for the AMap map SDK's circle: a circle the app added, with its setters and getters.
package com.amap.api.maps.model;

/**
 * Only stores the values given and returns them, so its setters change nothing drawn, unlike the
 * SDK's Circle, whose setters update the circle on the map.
 */
public class Circle {
    private volatile LatLng center;
    private volatile double radius;
    private volatile int fillColor;
    private volatile int strokeColor;
    private volatile float strokeWidth;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
