/*
 * Lets the user draw a circular fence around a tapped map point and submit it for the terminal
 * whose id arrives in the intent extras. On start, a background task fetches the terminal's last
 * position, converts it with jiupian.transform, centres the map there and drops a marker. Each map
 * tap made while a name and a radius are entered creates a single preview marker and circle, moves
 * them on later taps, and saves the tapped point and both texts. The confirm button then runs a
 * second task that converts the saved point with jiupian.gcj02Decrypt, posts the fence and closes
 * the screen on success.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.jiupian;
import cn.pelvalor.bracelet.model.location;
import cn.pelvalor.bracelet.model.regionobj;
import cn.pelvalor.bracelet.util.RequestUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class weilaiactivity extends Activity {

    MapView mMapView = null;
    AMap aMap;
    TextView truebtn;
    FrameLayout bottomview;
    String id, tname, namestr;
    EditText radius, regionname;
    String name;
    LatLng latLng;
    location loobj;
    /**
     * Starts at 17 and follows every camera change, so the recentering in locationTask keeps
     * whatever zoom the user currently has.
     */
    float mapzoom = 17;
    String radiusstr;
    List<Marker> marklist = new ArrayList<>();
    List<Circle> circlelist = new ArrayList<>();
    /**
     * Together with circle this is the only fence preview; both are created on the first valid tap
     * and reused afterwards.
     */
    Marker marker;
    /**
     * Set on every tap, including taps rejected for empty fields; the confirm button only requires
     * it to be non-null.
     */
    LatLng maplatlng;
    Circle circle;
    List<regionobj> objlist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weilaiactivity);
        // getExtras is dereferenced directly, so the activity must be started with extras that
        // carry "termed" as a String.
        Bundle b = getIntent().getExtras();
        id = (String) b.get("termed");
        tname = (String) b.get("name");
        name = getSharedPreferences("SP", Context.MODE_PRIVATE).getString("termidname", "");
        bottomview = findViewById(R.id.bootmview);
        radius = findViewById(R.id.radius);
        regionname = findViewById(R.id.name);
        mMapView = findViewById(R.id.map);
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mMapView.onCreate(savedInstanceState);
        aMap = mMapView.getMap();
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                mapzoom = cameraPosition.zoom;

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                mapzoom = cameraPosition.zoom;

            }
        });
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Stored before the field check, so even a rejected tap counts as a chosen point
                // for the confirm button.
                maplatlng = latLng;
                namestr = regionname.getText().toString();
                radiusstr = radius.getText().toString();
                if (!namestr.equals("") && !radiusstr.equals("")) {
                    // The first valid tap builds both overlays; later taps move and restyle the
                    // same ones instead of adding more.
                    if (marker == null) {
                        marker = aMap.addMarker(new MarkerOptions().position(latLng)
                                .title("围栏").snippet("围栏名称 ：" + namestr + "  \n围栏半径 ：" + radiusstr).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ignss_07563214789632563))));
                        // The radius field must hold whole-number text such as "200" for
                        // Integer.parseInt to accept it.
                        circle = aMap.addCircle(new CircleOptions()
                                .center(latLng)
                                .radius(Integer.parseInt(radiusstr))
                                .fillColor(Color.argb(127, 255, 140, 105))
                                .strokeColor(Color.parseColor("#FF3030"))
                                .strokeWidth(3));
                    } else {
                        System.out.println("===" + radiusstr);
                        marker.setPosition(latLng);
                        marker.setTitle("围栏");
                        marker.setSnippet("围栏名称 ：" + namestr + "  \n围栏半径 ：" + radiusstr);

                        circle.setCenter(latLng);
                        circle.setRadius(Integer.parseInt(radiusstr));
                        circle.setFillColor(Color.argb(127, 255, 140, 105));
                        circle.setStrokeColor(Color.parseColor("#FF3030"));
                        circle.setStrokeWidth(3);
                    }
                } else {
                    showTipInfo("请输入名称或半径！");
                }
            }
        });
        truebtn = findViewById(R.id.weilanture);
        truebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This check reads the fields' current text, but the task sends namestr and
                // radiusstr as they were saved at the last map tap.
                if (!radius.getText().toString().equals("") && !regionname.getText().toString().equals("") && maplatlng != null) {
                    new addregiontask().execute();
                } else {
                    showTipInfo("名称和半径不能为空！");
                }
            }
        });
        // Fetches the terminal position once per creation, and the map stays unpositioned until
        // the reply arrives.
        new locationTask().execute();
    }

    private class locationTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread, and the raw response string is handed to onPostExecute on
            // the main thread.
            return RequestUtil.getpos(id);
        }


        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            JSONObject object = null;
            try {
                // A parse error or a missing required key falls into the outer catch, which only
                // prints the stack trace, so the map stays where it was.
                object = new JSONObject(result);
                if (object.getBoolean("success")) {
                    showTipInfo("获取位置成功！");
                    JSONObject cont = object.getJSONObject("content");
                    loobj = new location();
                    loobj.setTerminalid(cont.getInt("terminalid"));
                    loobj.setLocate(cont.getInt("locate"));
                    loobj.setLng(cont.getDouble("lng"));
                    loobj.setLat(cont.getDouble("lat"));
                    // If any one of these four keys is missing, all four are reset to 0, including
                    // values already read.
                    try {
                        loobj.setSarnumber(cont.getInt("starnumber"));
                        loobj.setPower(cont.getInt("power"));
                        loobj.setSpeed(cont.getInt("speed"));
                        loobj.setAltitude(cont.getInt("altitude"));
                    } catch (Exception e) {
                        loobj.setSarnumber(0);
                        loobj.setPower(0);
                        loobj.setSpeed(0);
                        loobj.setAltitude(0);
                    }
                    loobj.setGsm(cont.getInt("gsm"));
                    double[] dds = new double[2];
                    // The returned array holds latitude at index 0 and longitude at index 1, the
                    // order LatLng takes below.
                    dds = jiupian.transform(loobj.getLat(), loobj.getLng(), dds);
                    LatLonPoint point = new LatLonPoint(dds[0], dds[1]);
                    latLng = new LatLng(dds[0], dds[1]);
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
                    // Applies the tracked zoom, which is 17 unless the user has zoomed.
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(mapzoom));
                    // This marker is not kept in a field, so map taps never move it and it stays
                    // apart from the fence preview.
                    aMap.addMarker(new MarkerOptions().position(
                            latLng));
                } else {
                    showTipInfo("获取位置失败，错误代码：" + object.getString("errCode") + ", 错误消息：" + object.getString("errString"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    private class addregiontask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            double[] dds = new double[2];
            // fills dds with the decrypted latitude and longitude
            jiupian.gcj02Decrypt(maplatlng.latitude, maplatlng.longitude, dds);
            // lnglats lists longitude before latitude, each with six decimals and a decimal point
            // whatever the device's locale. The radius text is inserted into the JSON unquoted,
            // exactly as typed at the last tap.
            return RequestUtil.addregion(id, namestr, "{ \"rgntype\":1,\"radius\":" + radiusstr + ",\"lnglats\": [" + String.format(Locale.US, "%.6f", dds[1]) + "," + String.format(Locale.US, "%.6f", dds[0]) + "]}");
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
                // Success closes the screen; a failure keeps it open with the server's code and
                // message so the user can retry.
                if (object.getBoolean("success")) {
                    showTipInfo("添加围栏成功！");
                    finish();
                } else {
                    showTipInfo("添加围栏失败，错误代码：" + object.getString("errCode") + ", 错误消息：" + object.getString("errString"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showTipInfo("添加围栏失败，未知异常!");
            }
        }

    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view is notified after the activity's own callback, and each lifecycle override
        // below forwards to it in the same way.
        mMapView.onDestroy();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Shows a short toast; it is called from click listeners and from onPostExecute, both of which
     * run on the main thread.
     */
    public void showTipInfo(String tipText) {
        Toast.makeText(this, tipText, Toast.LENGTH_SHORT).show();
    }
}
