// Stand-in for the AMap map SDK's map, whose native engine can't run here: keeps the camera and what the app adds, shows info windows and reports clicks and camera moves.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Markers, circles and polylines are kept in the order added and can be read back; nothing is drawn. */
public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinish(CameraPosition cameraPosition);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mapView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    private final List<Circle> circles = new CopyOnWriteArrayList<Circle>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(39.9, 116.4), 10);
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener mapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private Marker infoWindowMarker;

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Changes the camera at once; the camera listener hears of it (change, then finish) afterwards on the main thread, as after the map has drawn the move. */
    public void moveCamera(CameraUpdate update) {
        final CameraPosition position = update.apply(camera);
        camera = position;
        main.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = cameraListener;
                if (listener != null) {
                    listener.onCameraChange(position);
                    listener.onCameraChangeFinish(position);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** The info window view shown inside the MapView, or null when none is shown. */
    public View getInfoWindowView() {
        return infoWindow;
    }

    /** The point under (x, y) of the MapView: metres per pixel = 156543.03 * cos(lat) / 2^zoom around the camera's centre. */
    LatLng fromScreen(float x, float y) {
        CameraPosition c = camera;
        double cos = Math.cos(Math.toRadians(c.target.latitude));
        double metres = 156543.03 * cos / Math.pow(2, c.zoom);
        double lat = c.target.latitude - (y - mapView.getHeight() / 2f) * metres / 111320;
        double lng = c.target.longitude + (x - mapView.getWidth() / 2f) * metres / (111320 * cos);
        return new LatLng(lat, lng);
    }

    void click(float x, float y) {
        if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(x, y));
    }

    /** What Marker.showInfoWindow does: puts the adapter's view (getInfoWindow, else getInfoContents, else a plain title and snippet) at the top of the MapView. */
    public void showInfoWindow(Marker marker) {
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view == null && infoWindowAdapter != null) view = infoWindowAdapter.getInfoContents(marker);
        if (view == null) {
            TextView text = new TextView(mapView.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            text.setBackgroundColor(0xFFFFFFFF);
            text.setTextColor(0xFF000000);
            view = text;
        }
        hideInfoWindow();
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        mapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        infoWindow = view;
        infoWindowMarker = marker;
    }

    public void hideInfoWindow() {
        if (infoWindow != null) mapView.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }

    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    /** What Marker.remove does: the marker leaves the map, with its info window. */
    public void removeMarker(Marker marker) {
        if (isInfoWindowShown(marker)) hideInfoWindow();
        markers.remove(marker);
    }
}
