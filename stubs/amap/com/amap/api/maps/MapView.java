// Stand-in for the AMap map SDK's map view, whose native engine can't run here: a plain view that holds the map's info window and turns a tap into a map click.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** Draws no map: a plain area whose only child is the shown info window (see AMap.getInfoWindowView). */
public class MapView extends FrameLayout {
    private final AMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE6EDE0);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Does nothing here, unlike AMap's MapView, which needs this call to create its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    /** A tap (its ACTION_UP) becomes onMapClick at the point under it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) map.click(event.getX(), event.getY());
        return true;
    }

    /** A click with no touch point is a tap at the centre of the view. */
    @Override
    public boolean performClick() {
        super.performClick();
        map.click(getWidth() / 2f, getHeight() / 2f);
        return true;
    }
}
