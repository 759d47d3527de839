/*
 * Shows one tracked terminal's latest position on an AMap map, refreshing it by polling a server
 * and reverse-geocoding each result. A locationTask fetch parses the JSON into a location object
 * kept as the sole element of locations, stores the converted coordinate in latLng, then starts an
 * asynchronous address lookup. onRegeocodeSearched reads that shared state to place a fresh marker
 * and open its info window, whose custom view is filled by render. The first fetch runs at the end
 * of onCreate, and later ones come from a Timer started in onResume and cancelled in onPause.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.jiupian;
import cn.pelvalor.bracelet.model.location;
import cn.pelvalor.bracelet.util.RequestUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Handler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位界面
 */
public class LocationActivity extends Activity implements GeocodeSearch.OnGeocodeSearchListener {

    // 地图控件
    MapView mMapView = null;
    // 定义地图
    AMap aMap;
    // 终端位置标记
    Marker marker;
    // 由经纬度反查地址
    GeocodeSearch geocoderSearch;
    //每十五秒调取一次位置
    Timer timer;

    public Handler handler;

    //设置一个经度纬度参数
    LatLng latLng;

    //设置地图缩放参数
    float mapzoom = 0;
    //位置信息
    String weizhi = "";
    //名称
    String name;
    //终端名
    String tname;
    //终端号
    String id, zhongduanhao, devid, zhiling;

    /**
     * Formatted address split at 17 characters by onRegeocodeSearched and read by render and the
     * marker snippet; when a lookup fails both keep the values from the last successful one.
     */
    String addressHead = "";
    String addressTail = "";

    // 请求处理
    private class locationTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread and returns the raw response text for terminal id; parsing
            // happens in onPostExecute on the UI thread.
            return RequestUtil.getpos(id);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The list is cleared only once a new position is parsed, so a failed or
                // unsuccessful response keeps the last one for render and the geocode callback.
                JSONObject jsonObject = new JSONObject(result);
                // A missing "success" key throws into the outer catch, which only prints, so the
                // map and stored position stay unchanged.
                boolean state = jsonObject.getBoolean("success");
                if (state) {
                    showTipInfo("获取位置成功！");
                    //处理数据
                    JSONObject jsob = jsonObject.getJSONObject("content");
                    loobj = new location();
                    loobj.setTerminalid(jsob.getInt("terminalid"));
                    // Text form of the terminal id from the latest fix, used by the details link
                    // in render.
                    zhongduanhao = loobj.getTerminalid() + "";
                    loobj.setLocate(jsob.getInt("locate"));
                    loobj.setLng(jsob.getDouble("lng"));
                    loobj.setLat(jsob.getDouble("lat"));
                    loobj.setRecvtime(jsob.getString("recvtime"));
                    loobj.setGpstime(jsob.getString("gpstime"));

                    // Only these four fields fall back to 0 when absent or not an int; every other
                    // field read here is required, and a missing one throws before locations is
                    // touched.
                    try {
                        loobj.setSarnumber(jsob.getInt("starnumber"));
                    } catch (Exception e) {
                        loobj.setSarnumber(0);
                    }
                    try {
                        loobj.setPower(jsob.getInt("power"));
                    } catch (Exception e) {
                        loobj.setPower(0);
                    }
                    try {
                        loobj.setSpeed(jsob.getInt("speed"));
                    } catch (Exception e) {
                        loobj.setSpeed(0);
                    }
                    try {
                        loobj.setAltitude(jsob.getInt("altitude"));
                    } catch (Exception e) {
                        loobj.setAltitude(0);
                    }
                    loobj.setGsm(jsob.getInt("gsm"));
                    loobj.setOpenlbs(jsob.getBoolean("openlbs"));
                    loobj.setStoptime(jsob.getInt("stoptime"));
                    loobj.setOline(jsob.getBoolean("online"));
                    // Removing the list from itself empties it, so after the add the new fix is
                    // always at index 0, the element onRegeocodeSearched and render read.
                    locations.removeAll(locations);
                    locations.add(loobj);
                    location location = locations.get(0);


                    //转换经纬度
                    double[] jiupian1 = new double[2];
                    // The converted pair, latitude at index 0 and longitude at index 1, is used
                    // both for the query and for the marker position, while loobj keeps the raw
                    // values shown as text.
                    double[] gcjdata = jiupian.transform(location.getLat(), location.getLng(), jiupian1);
                    LatLonPoint point = new LatLonPoint(gcjdata[0], gcjdata[1]);

                    // Must be set before the query is issued, because the callback positions the
                    // marker from this field.
                    LocationActivity.this.latLng = new LatLng(gcjdata[0], gcjdata[1]);

                    // Uses a radius of 200 and the GPS coordinate type constant; the answer
                    // arrives later in onRegeocodeSearched.
                    RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.GPS);
                    // 查询地址，结果在回调中处理
                    geocoderSearch.getFromLocationAsyn(query);

                } else {
                    // If errCode or errString is absent, getString throws into the catch below and
                    // no toast is shown.
                    showTipInfo("获取位置失败，错误代码：" + jsonObject.getString("errCode") + ", 错误消息：" + jsonObject.getString("errString"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private List<location> locations = new ArrayList<>();
    location loobj;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);

        /**
         * 接收传递的位置信息
         */
        Bundle extras = getIntent().getExtras();
        // The activity must be started with these string extras; termed is the terminal id used
        // for every request and passed to each screen opened from here.
        id = (String) extras.get("termed");
        tname = (String) extras.get("name");
        devid = (String) extras.get("devid1");


        // Read from the "SP" preferences with an empty default when the key is unset.
        name = getSharedPreferences("SP", MODE_PRIVATE).getString("termidname", "");
        // 获取地图控件引用
        mMapView = findViewById(R.id.map);
        // 在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
        mMapView.onCreate(savedInstanceState);

        // The map is taken only after mMapView.onCreate, which creates it.
        aMap = mMapView.getMap();
        // 地图发生变化时回调
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            // 改变后的位置信息
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Stays 0 until the first camera change, and onRegeocodeSearched treats 0 as "no
                // zoom chosen yet".
                mapzoom = cameraPosition.zoom;

            }

            // 改变结束的位置信息
            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                mapzoom = cameraPosition.zoom;

            }
        });
        //地图单击事件监听
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            // 点击地图时隐藏信息窗口
            @Override
            public void onMapClick(LatLng latLng) {
                // marker is null until the first geocode callback has drawn one.
                if (marker != null) {
                    marker.hideInfoWindow();
                }
            }
        });

        //逆编码

        geocoderSearch = new GeocodeSearch(this);
        // 注册回调监听
        geocoderSearch.setOnGeocodeSearchListener(this);

        //地图自定义标识
        AMap.InfoWindowAdapter adapter = new AMap.InfoWindowAdapter() {
            // The view is cached: it is inflated and its click listeners attached once, and later
            // calls only refill its text through render.
            View view = null;

            @Override
            public View getInfoWindow(Marker arg0) {
                if (view == null) {
                    view = LayoutInflater.from(LocationActivity.this).inflate(R.layout.infowindow, null);
                    //回放定位的功能，需要传递参数
                    TextView huifang = view.findViewById(R.id.huifang);
                    huifang.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //按键跳转
                            Intent intent = new Intent(LocationActivity.this, Gethistory.class);
                            // The history screen receives the name under "termedname", while the
                            // fence screen below uses "name".
                            intent.putExtra("termed", id);
                            intent.putExtra("termedname", tname);
                            startActivity(intent);

                        }
                    });
                    TextView sanjiweilan = view.findViewById(R.id.sanjiweilan);
                    sanjiweilan.setOnClickListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(LocationActivity.this, weilan.class);
                            intent.putExtra("termed", id);
                            intent.putExtra("name", tname);
                            startActivity(intent);

                        }
                    });
                    TextView xiafa = view.findViewById(R.id.xiafazhiling);
                    xiafa.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is shown before its window content is replaced with the
                            // custom layout; clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard
                            // appear for its text field.
                            final AlertDialog alertDialog = new AlertDialog.Builder(LocationActivity.this).create();
                            alertDialog.show();
                            Window window = alertDialog.getWindow();
                            window.setContentView(R.layout.dialog_xiugai);
                            //绑定控件
                            alertDialog.getWindow().clearFlags(
                                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            final Button btn_ok = window.findViewById(R.id.dialog_adduser_true);
                            Button btn_cancel = window.findViewById(R.id.dialog_adduser_true1);
                            final TextView titletext = window.findViewById(R.id.dialog_adduser_title);
                            //设置标题
                            titletext.setText("发送指令");
                            //设置设备号
                            TextView device = window.findViewById(R.id.dialog_adduser_password);
                            device.setText(tname + "(" + id + ")");
                            //设置获取指令
                            RadioGroup fasong = window.findViewById(R.id.fasong);
                            // Reset each time the dialog opens, so an untouched radio group sends
                            // command 1 and no earlier choice carries over.
                            zhiling = "1";
                            fasong.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    // This local id is the checked button's view id and shadows
                                    // the terminal id field only inside this method.
                                    int id = group.getCheckedRadioButtonId();
                                    switch (id) {
                                        case R.id.fasong1:
                                            zhiling = "1";
                                            break;
                                        case R.id.fasong2:
                                            zhiling = "2";
                                            break;
                                        case R.id.fasong3:
                                            zhiling = "3";
                                            break;
                                        case R.id.fasong4:
                                            zhiling = "4";
                                            break;
                                        case R.id.fasong5:
                                            zhiling = "5";
                                            break;
                                        case R.id.fasong6:
                                            zhiling = "6";
                                            break;
                                        case R.id.fasong7:
                                            zhiling = "7";
                                            break;
                                    }
                                }
                            });

                            final EditText neirong = window.findViewById(R.id.dialog_adduser_password2);
                            btn_ok.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    System.out.println("=====" + zhiling);
                                    // Here id is the terminal id field and the parameter argument
                                    // is a single space; the dialog closes at once and the result
                                    // toast comes later from LoginTask.
                                    new LocationActivity.LoginTask(id, zhiling, " ").execute();
                                    alertDialog.dismiss();
                                }
                            });
                            btn_cancel.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });


                        }
                    });
                }


                // Called on every showing, so the window always reflects the current locations
                // entry and address fields.
                render(arg0, view);
                return view;
            }

            @Override
            public View getInfoContents(Marker arg0) {
                return null;
            }
        };

        aMap.setInfoWindowAdapter(adapter);


        // Immediate first fetch; the timer set up in onResume supplies the repeats.
        new locationTask().execute();
    }


    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs each activity lifecycle call forwarded to it.
        mMapView.onResume();
        //实时调取定位问题
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; an AsyncTask instance can execute only once, so
                // each tick creates a new one.
                new locationTask().execute();
            }
        };
        // Scheduled on each resume (onPause cancels it): the first repeat comes 15 seconds after,
        // then every 15 seconds; the immediate first fetch is the execute call at the end of onCreate.
        timer.schedule(task, 15 * 1000, 15 * 1000);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // A cancelled Timer cannot schedule again, which is why onResume builds a new one each
        // time.
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);

    }

    public void showTipInfo(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /*
        获取当前程序的数字签名
         */
    public static String sHA1(Context context) {
        try {
            // Reads the signing certificates of the fixed package name and hashes the first one.
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "cn.pelvalor.bracelet", PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(cert);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 gives "FF" and
                // byte 10 gives "A", padded to "0A".
                String appendString = Integer.toHexString(0xFF & digest[i])
                        .toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }
            String result = hexString.toString();
            // Drops the trailing colon, so a 20-byte SHA-1 yields 59 characters of the form
            // "AB:CD:…"; any exception returns null instead.
            return result.substring(0, result.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        System.out.println("====aaa" + rCode);
        // The fingerprint is computed and printed on every callback and has no effect on the map.
        String SHA1 = LocationActivity.sHA1(getApplicationContext());
        System.out.println("SHA1:" + SHA1);
        // Each callback replaces the marker of the last position with a new one.
        if (marker != null) marker.remove();
        // Only code 1000 takes the branch with the address; any other code draws the same marker
        // without it.
        if (rCode == 1000) {
            // Index 0 is filled before any query is issued, since locationTask adds the fix before
            // calling getFromLocationAsyn.
            location location = locations.get(0);
            //处理定位状态
            String locatestate = "";
            // Locate 0 and 1 map to the first two status words; any other value falls to the base
            // station or wifi label.
            if (location.getLocate() == 0) {
                locatestate += "未定位";
            } else if (location.getLocate() == 1) {
                locatestate += "卫星定位";
            } else {
                locatestate += "基站或wifi定位";
            }
            weizhi = result.getRegeocodeAddress().getFormatAddress();
            //加入地址
            if (weizhi.length() >= 17) {
                // A 20-character address gives a 17-character head and a 3-character tail; one of
                // exactly 17 goes wholly into the head with an empty tail.
                addressHead = weizhi.substring(0, 17);
                addressTail = weizhi.substring(17, weizhi.length());
            } else {
                addressHead = weizhi;
                addressTail = "";
            }

            // The first snippet call is replaced by the second.
            marker = aMap.addMarker(new MarkerOptions().position(latLng)
                    .snippet("DefaultMarker")
                    .title(tname)
                    .snippet("定位状态:" + locatestate + "\n海拔:" + location.getAltitude() + "米\n电量:" + location.getPower() + "%" + "\nGSM信号:" + location.getGsm() + "\n卫星信号:" + location.getSarnumber() + "\n接收时间：" + location.getRecvtime() + "\n定位时间:" + location.getGpstime() + "\n速度:" + location.getSpeed() + "km/h" + "\n位置: " + addressHead + "\n" + addressTail));
            // Opening the window calls the adapter's getInfoWindow, so render runs with the
            // address just stored.
            marker.showInfoWindow();
            //移动 摄像头到当前地址
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
            //缩放地图
            if (mapzoom == 0) {
                aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
            } else {
                aMap.moveCamera(CameraUpdateFactory.zoomTo(mapzoom));
            }

        } else {
            // Address lookup failed: the marker gets the same fields but no address line, and
            // addressHead and addressTail keep their previous values for render.
            location location = locations.get(0);
            //处理定位状态
            String locatestate = "";
            if (location.getLocate() == 0) {
                locatestate += "未定位";
            } else if (location.getLocate() == 1) {
                locatestate += "卫星定位";
            } else {
                locatestate += "基站或wifi定位";
            }
            marker = aMap.addMarker(new MarkerOptions().position(latLng)
                    .snippet("DefaultMarker")
                    .title(tname)
                    .snippet("定位状态:" + locatestate + "\n海拔:" + location.getAltitude() + "米\n电量:" + location.getPower() + "%" + "\nGSM信号:" + location.getGsm() + "\n卫星信号:" + location.getSarnumber() + "\n接收时间:" + location.getRecvtime() + "\n定位时间:" + location.getGpstime() + "\n速度:" + location.getSpeed() + "km/h" + "\n"));
            marker.showInfoWindow();
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
            //缩放地图
            if (mapzoom == 0) {
                aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
            } else {
                aMap.moveCamera(CameraUpdateFactory.zoomTo(mapzoom));
            }
        }

    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    /**
     * Sends one command for a terminal and toasts the outcome; the fields carry the constructor
     * arguments to the worker thread.
     */
    private class LoginTask extends AsyncTask<Void, Integer, String> {

        String termid;
        String cmdcode;
        String parjson;

        public LoginTask(String termid, String cmdcode, String parjson) {
            this.termid = termid;
            this.cmdcode = cmdcode;
            this.parjson = parjson;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns the server's response text, parsed on the UI thread in onPostExecute.
            return RequestUtil.sendmessage(termid, cmdcode, parjson);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A response that is not JSON, or lacks the keys read, is only printed and gives
                // no toast.
                JSONObject jsonObject = new JSONObject(result);
                boolean state = jsonObject.getBoolean("success");
                if (state) {
                    showTipInfo("发送成功");
                } else {
                    showTipInfo("发送失败，错误代码：" + jsonObject.getString("errCode") + ", 错误消息：" + jsonObject.getString("errString"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the custom info window from the fix at index 0 and the stored address parts, so it
     * needs a successful fetch to have run first.
     */
    public void render(Marker marker, View view) {
        location location = locations.get(0);
        //处理定位状态
        String locatestate = "";
        if (location.getLocate() == 0) {
            locatestate += "未定位";
        } else if (location.getLocate() == 1) {
            locatestate += "卫星定位";
        } else {
            locatestate += "基站或wifi定位";
        }
        String zanting = "";
        // stoptime is in seconds: 3725 gives h=1, m=62-60=2, ss=3725-3600-120=5, shown as
        // "1时2分5秒"; 125 gives "2m5s"; 45 gives "45s"; a negative value leaves zanting empty.
        int h = location.getStoptime() / 3600;
        int m = location.getStoptime() / 60 - h * 60;
        int ss = location.getStoptime() - h * 60 * 60 - m * 60;
        if (location.getStoptime() >= 0 && location.getStoptime() < 60) {
            zanting += location.getStoptime() + "s";
        } else if (location.getStoptime() >= 60 && location.getStoptime() < 3600) {
            zanting += location.getStoptime() / 60 + "m" + location.getStoptime() % 60 + "s";
        } else if (location.getStoptime() >= 3600) {
            zanting += h + "时" + m + "分" + ss + "秒";
        }
        String xinxi = "";
        // The online flag picks between the two status words shown after the locate state.
        if (location.getOline()) {
            xinxi = "在线";
        } else {
            xinxi = "休眠";
        }

        TextView titletext = view.findViewById(R.id.marker_title);
        TextView snippettext = view.findViewById(R.id.marker_text);
        TextView xiangqing = view.findViewById(R.id.xiangqing);
        // Joins the display name, the devid extra and the terminal id from the latest fix.
        titletext.setText(tname + " | " + devid + " | " + location.getTerminalid());

        Switch switchView = view.findViewById(R.id.jizhan);
        // Set on every render, so the switch follows openlbs from the newest fix.
        if (location.getOpenlbs()) {
            switchView.setChecked(true);
        } else {
            switchView.setChecked(false);
        }
        // Re-attached on every render and passes zhongduanhao, the terminal id from the latest
        // response, rather than the id extra.
        xiangqing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LocationActivity.this, showterminal.class);
                intent.putExtra("termed", zhongduanhao);
                startActivity(intent);

            }
        });
        System.out.println("====2222222222");
        // Longitude and latitude are the raw values from the response, formatted to six decimals,
        // not the converted pair used for the marker position.
        snippettext.setText("时间:" + location.getGpstime() + "\n状态:" + locatestate + ", " + xinxi + ", 停止:" + zanting + "\n速度:" + location.getSpeed() + "km/h"
                + "  海拔:" + location.getAltitude() + "米\n电量:" + location.getPower() + "%  " + "GSM信号:" + location.getGsm() + "  " + "卫星信号:" + location.getSarnumber() + "\n经度:" + String.format("%.6f", location.getLng()) + "    纬度:" + String.format("%.6f", location.getLat()) + "\n位置: " + addressHead + "\n" + addressTail);
    }


}
