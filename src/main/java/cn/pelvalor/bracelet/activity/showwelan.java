package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.jiupian;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

/**
 * One fence on the map: a marker and a circle of its radius at its centre. The extras (all text,
 * as weilan puts them): termed, name (the terminal), lat, lng (raw GPS), weilaname, weilanyuan
 * (the radius in metres).
 */
public class showwelan extends Activity {
    MapView mMapView;
    AMap aMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showwelan);
        Bundle b = getIntent().getExtras();
        // All the extras must be present as text. A missing one, or one of another type, fails the
        // cast or parse.
        String weilaname = (String) b.get("weilaname");
        String weilanyuan = (String) b.get("weilanyuan");
        ((TextView) findViewById(R.id.showwelan_title)).setText(b.get("name") + "：" + weilaname);
        mMapView = findViewById(R.id.map);
        // MapView needs the Activity's lifecycle calls passed on to it: onCreate here, and the
        // others in the methods below.
        mMapView.onCreate(savedInstanceState);
        aMap = mMapView.getMap();
        // The stored centre is raw GPS: turn it into map coordinates (index 0 latitude, 1 longitude).
        double[] gcj = jiupian.transform(Double.parseDouble((String) b.get("lat")),
                Double.parseDouble((String) b.get("lng")), new double[2]);
        // transform returns latitude at index 0 and longitude at index 1.
        LatLng latLng = new LatLng(gcj[0], gcj[1]);
        aMap.addMarker(new MarkerOptions().position(latLng).title("围栏")
                .snippet("围栏名称 ：" + weilaname + "  \n围栏半径 ：" + weilanyuan));
        aMap.addCircle(new CircleOptions()
                .center(latLng)
                .radius(Double.parseDouble(weilanyuan))
                .fillColor(Color.argb(127, 255, 140, 105))
                .strokeColor(Color.parseColor("#FF3030"))
                .strokeWidth(3));
        // The camera is centred on the fence first, then set to zoom level 16.
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saved map state is what onCreate hands back to mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }
}
