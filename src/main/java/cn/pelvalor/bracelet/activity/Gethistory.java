/*
 * Replays a stored track of one terminal on an AMap map. The terminal comes from the termed and
 * termedname intent extras, and the period comes either from the starttime and endtime extras or
 * from a popup menu of preset days and a custom-range dialog. gethistorytask fetches the period
 * through RequestUtil.guiji off the main thread. Its onPostExecute fills lpos, puts a marker on
 * the first point and starts a Timer; each tick, posted to the main thread, advances num, moves
 * the marker and camera, draws one more trail segment and shows the point's texts through
 * runnableUi. The play and stop buttons and the speed bar cancel or restart that timer, and all of
 * them share num, timer and isstart.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.jiupian;
import cn.pelvalor.bracelet.model.location;
import cn.pelvalor.bracelet.util.DateTimePickDialogUtil;
import cn.pelvalor.bracelet.util.RequestUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own speed bar, so a drag pauses playback and a release restarts it at the new
 * speed. It also handles the period menu, whose items start a load.
 */
public class Gethistory extends Activity implements SeekBar.OnSeekBarChangeListener,PopupMenu.OnMenuItemClickListener{
    /**
     * 提示框
     */
    private ProgressDialog dialog;
    /**
     * Gets the activity's onCreate, onResume, onPause, onSaveInstanceState and onDestroy calls
     * passed on below, as the map view requires.
     */
    MapView mMapView  = null;
    AMap aMap;
    /**
     * Points of the loaded period in response order, indexed by num; each successful load replaces
     * them whole.
     */
    private List<location> lpos = new ArrayList<location>();
    ImageView hisstart,hisstop;
    TextView hisid,hisdirect,hislicheng,hisspeed,histime,hisadd;
    SeekBar speedline;
    Marker marker ;
    /**
     * Set to 1 when a period is requested, and back to 0 when its load fails, comes back empty or
     * its playback ends. The play button and a speed-bar release only restart the timer while it
     * is 1.
     */
    int isstart ;
    String termidname,termed;
    /**
     * Holds at most the last two drawn points. A load puts in the first point, and each tick from
     * the second on drops the oldest and adds the new one. So every tick draws one two-point
     * segment, and the segments left on the map form the trail.
     */
    List<LatLng> latLngs = new ArrayList<LatLng>();
    /**
     * Only the latest segment is referenced here; earlier ones stay drawn on the map.
     */
    Polyline polyline;
    TextView cousday,onehour,lastday,today,yesday,st;
    String starttime,endtime;
    PopupMenu popup ;
    /**
     * 地图缩放级别
     */
    float mapzoom = 0;
    /**
     * Index into lpos of the point on show. It is 0 after a load and after playback reaches the
     * last point; stop leaves it as is, so play resumes from there.
     */
    int num = 0;
    /**
     * Created in onCreate on the main thread, so runnables posted from a timer thread run on the
     * main thread.
     */
    private Handler handler = null;
    /**
     * Null whenever playback is stopped; every tick checks this before it changes anything.
     */
    Timer timer;
    TimerTask task;
    ProgressBar progressBar;
    /**
     * Divisor of the 2000 ms tick period, read from the speed bar by the play button; a bar at 0
     * keeps the previous value.
     */
    int playSpeed = 1;
    /**
     * Message 0 is sent once, from onCreate, when no time range was passed; a second later it
     * clicks hisadd, which opens the period menu.
     */
    private Handler popupHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0){
                hisadd.performClick();
            }
        }
    };

    /**
     * Binds the views, map and buttons, then reads the intent extras. With both times present a
     * load starts at once; otherwise the period menu opens after one second.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        isstart = 0;
        handler=new Handler();
        mMapView = findViewById(R.id.map);
        // Passes the saved state on to the map view, as the lifecycle methods below pass on
        // theirs.
        mMapView.onCreate(savedInstanceState);
        hisid = findViewById(R.id.hisid);
        hisdirect= findViewById(R.id.hisdroect);
        hislicheng = findViewById(R.id.hislicheng);
        hisspeed= findViewById(R.id.hisspeed);
        histime = findViewById(R.id.histime);
        hisadd = findViewById(R.id.hisadd);
        progressBar = findViewById(R.id.pb_progressbar);
        speedline =  findViewById(R.id.timeline);
        // The bar runs from 0 to 20 and divides the 2000 ms tick period with integer division: 1
        // gives 2000 ms, 3 gives 666 ms, 4 gives 500 ms and 20 gives 100 ms.
        speedline.setMax(20);
        speedline.setOnSeekBarChangeListener(this);
        hisadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new menu is built on every click and anchored to the clicked view;
                // onMenuItemClick handles its items.
                popup = new PopupMenu(Gethistory.this,v);
                popup.getMenuInflater().inflate(R.menu.main,popup.getMenu());
                popup.setOnMenuItemClickListener(Gethistory.this);
                popup.show();
            }
        });

        aMap = mMapView.getMap();
        // Keeps the zoom the user leaves the map at, so ticks reuse it instead of going back to
        // 17.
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
        hisstart= findViewById(R.id.hisstart);
        hisstart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A bar at 0 would divide by zero below, so playSpeed then keeps its last value,
                // which is 1 at first.
                if (speedline.getProgress() >= 1){
                    playSpeed = speedline.getProgress();
                }

                // Play does nothing until a period is requested. It does not reset num, so after a
                // stop it continues from the same point.
                if(isstart == 1){

                    // A running timer is cancelled first, so two timers never advance num
                    // together. A cancelled Timer cannot take new tasks, which is why a new one is
                    // made.
                    if (timer != null){
                        timer.cancel();
                        timer = null;
                    }

                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Each tick runs on the main thread: the timer thread may not touch
                            // the views or the map, and num then changes on one thread only.
                            handler.post(new Runnable() {
                                public void run() {
                                    // A tick posted before stop, or before the screen closed,
                                    // does nothing.
                                    if (timer == null) return;
                                    // num moves on to the next point. From the second tick on, the
                                    // oldest kept point is dropped, so the window is back at two
                                    // points once the new one is added.
                                    num++;
                                    if(num > 1){
                                        latLngs.remove(0);
                                    }

                                    // runnableUi already ends playback at the last index, so this
                                    // branch ends it only when no further point exists. Example:
                                    // with a single point, the first tick makes num 1, and 1 >= 1.
                                    if(num >= lpos.size()){
                                        timer.cancel();
                                        isstart = 0;
                                        return;
                                    }
                                    progressBar.setProgress(num);
                                    // loc is read before runnableUi, which may reset num to 0, so
                                    // the last point is still drawn on the tick that ends
                                    // playback.
                                    final location loc = lpos.get(num);
                                    // The texts for this point are shown at once, on this same thread.
                                    runnableUi.run();
                                    double[] geo = new double[2];
                                    // The raw latitude and longitude go through jiupian.transform,
                                    // and the pair it returns is used for the marker, camera and
                                    // trail.
                                    double[] converts = jiupian.transform(loc.getLat(),loc.getLng(),geo);
                                    LatLng sourceLatLng = new LatLng(converts[0],converts[1]);

                                    marker.setPosition(sourceLatLng);

                                    // The camera follows the marker; zoom 17 is used until a
                                    // camera change has set mapzoom.
                                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(sourceLatLng));
                                    if (mapzoom == 0) {
                                        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
                                    }else{
                                        aMap.moveCamera(CameraUpdateFactory.zoomTo(mapzoom));
                                    }

                                    latLngs.add(sourceLatLng);
                                    polyline = aMap.addPolyline(new PolylineOptions()
                                            .addAll(latLngs).width(10)
                                            .color(Color.parseColor("#66FF33")));
                                }
                            });
                        }
                    },2000/playSpeed,2000/playSpeed);
                }

            }
        });
        hisstop=  findViewById(R.id.hisstop);
        hisstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop only pauses: the timer is dropped but num and isstart are kept, so play
                // resumes where it stopped.
                if (timer != null){
                    timer.cancel();
                    timer = null;
                }
            }
        });
        // termed goes into every request for this terminal; termedname is only displayed.
        Bundle extras = getIntent().getExtras();
        termed = (String) extras.get("termed");
        termidname = (String) extras.get("termedname");
        hisid.setText(termidname);
        starttime = (String) extras.get("starttime");
        endtime = (String) extras.get("endtime");
        // A range handed on by Guijitimepick is loaded at once, as the custom-range dialog does.
        if (starttime != null && endtime != null) {
            isstart = 1;
            dialog = ProgressDialog.show(this, "提示", "正在获取数据..");
            new gethistorytask(termed, starttime, endtime).execute();
            return;
        }
        popupHandler.sendEmptyMessageDelayed(0,1000);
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
        mMapView.onSaveInstanceState(outState);
    }

    public void showTipInfo(String content) {
        Toast.makeText(this,content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the main thread, within a tick, and shows the point at the current num; once num
     * reaches the last index it stops playback and resets num to 0, so the next play starts from
     * the first point.
     */
    Runnable runnableUi=new Runnable() {
        @Override
        public void run() {
            //更新界面
            location loc = lpos.get(num);
            // Mileage is divided by 1000.0 for display, so 12345 shows as 12.345km.
            hislicheng.setText("里程:"+loc.getMileage()/1000.0+"km");
            String res =null;
            // direct is matched against 0–360. Exactly 0, 90, 180 or 270 picks one of the four
            // main labels, and the open ranges between them pick the four mixed ones; for example,
            // 45 lies between 0 and 90. A value below 0, or 360 and above, leaves res null, which
            // the concatenation prints as null.
            int direct = loc.getDirect();
            if (direct == 0){
                res = "北";
            }else if(direct > 0 && direct < 90){
                res = "东北";
            }else if(direct == 90){
                res = "东";
            }else if(90 < direct && direct <180){
                res = "东南";
            }else if(direct == 180){
                res = "南";
            }else if(180 < direct && direct <270){
                res = "西南";
            }else if(direct == 270){
                res = "西";
            }else if(270 < direct && direct <360){
                res = "西北";
            }
            hisdirect.setText("方向:"+res);
            hisspeed.setText("速度:"+loc.getSpeed()+"km/h");
            // recvtime holds the gpstime field of the response.
            histime.setText(loc.getRecvtime());
            // Same end condition as the timer check, one index earlier, so whichever of the two
            // fires first ends playback; the tick that runs this has checked that timer is set.
            if(num >= lpos.size()-1){
                timer.cancel();
                timer = null;
                num = 0;
                isstart = 0;
            }
        }
    };

    /**
     * Dragging alone changes nothing; the new speed is applied on release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Touching the bar cancels the timer and keeps num, so a release resumes from the same point.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Restarts playback at the bar's speed, but only while isstart is 1; for example, a release at
     * 5 ticks every 400 ms. Unlike the play button, it does not store the speed in playSpeed.
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        System.out.println("" + num);

        if(isstart == 1){
            if (timer != null){
                timer.cancel();
                timer = null;
            }

            // a speed of 0 would divide by zero; play at the slowest speed instead
            int speed = seekBar.getProgress() >= 1 ? seekBar.getProgress() : 1;
            // A new Timer is needed because a cancelled one cannot schedule again.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // On the main thread, as the play-button task, with the same checks.
                    handler.post(new Runnable() {
                        public void run() {
                            if (timer == null) return;
                            num++;
                            System.out.println("" + num);
                            if(num > 1){
                                latLngs.remove(0);
                                System.out.println("====" + latLngs.size());
                            }
                            if(num >= lpos.size()){
                                timer.cancel();
                                isstart = 0;
                                return;
                            }

                            progressBar.setProgress(num);
                            final location loc = lpos.get(num);
                            runnableUi.run();
                            double[] geo = new double[2];
                            double[] converts = jiupian.transform(loc.getLat(),loc.getLng(),geo);
                            LatLng sourceLatLng = new LatLng(converts[0],converts[1]);
                            marker.setPosition(sourceLatLng);
                            aMap.moveCamera(CameraUpdateFactory.changeLatLng(sourceLatLng));
                            if (mapzoom == 0) {
                                aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
                            }else{
                                aMap.moveCamera(CameraUpdateFactory.zoomTo(mapzoom));
                            }
                            latLngs.add(sourceLatLng);
                            polyline = aMap.addPolyline(new PolylineOptions()
                                    .addAll(latLngs).width(10)
                                    .color(Color.parseColor("#66FF33")));
                        }
                    });
                }
            },2000/speed,2000/speed);
        }

    }

    /**
     * Each preset item sets isstart, shows a progress dialog that outside touches cannot close,
     * and loads one whole calendar day, from 00:00:00 to 23:59:59. The mytime item opens a
     * custom-range dialog instead.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.today:
                isstart = 1;
                Date date = new Date();
                Calendar   calendar   =   new GregorianCalendar();
                calendar.setTime(date);
                // Adding 0 days keeps today; the other two presets add -1 and -2, so R.id.qiantian
                // loads the day two days before today.
                calendar.add(calendar.DATE,0);
                Date d = calendar.getTime();
                // The yyyy-MM-dd date gets the two times appended, giving start and end strings in
                // the form yyyy-MM-dd HH:mm:ss.
                String todaydate = new SimpleDateFormat("yyyy-MM-dd").format(d);
                String todaystart = todaydate + " 00:00:00";
                String todayend = todaydate + " 23:59:59";
                //请求数据的提示框
                dialog = new ProgressDialog(this);
                dialog.setTitle("提示");
                dialog.setMessage("正在获取数据..");
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                new gethistorytask(termed,todaystart,todayend).execute();

                break;
            case R.id.yesday:
                isstart = 1;

                Date date1 = new Date();
                Calendar   calendar1   =   new GregorianCalendar();
                calendar1.setTime(date1);
                calendar1.add(calendar1.DATE,-1);
                Date d1 = calendar1.getTime();
                String yesdaystart = new SimpleDateFormat("yyyy-MM-dd").format(d1);
                yesdaystart = yesdaystart + " 00:00:00";
                String yesdayend = new SimpleDateFormat("yyyy-MM-dd").format(d1);
                yesdayend = yesdayend + " 23:59:59";
                  //请求数据的提示框
                dialog = new ProgressDialog(this);
                dialog.setTitle("提示");
                dialog.setMessage("正在获取数据..");
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                new gethistorytask(termed,yesdaystart,yesdayend).execute();
                break;
            case R.id.qiantian:
                isstart = 1;

                Date date11 = new Date();
                Calendar   calendar11   =   new GregorianCalendar();
                calendar11.setTime(date11);
                calendar11.add(calendar11.DATE,-2);
                Date d11 = calendar11.getTime();
                String qiantianstart = new SimpleDateFormat("yyyy-MM-dd").format(d11);
                qiantianstart = qiantianstart + " 00:00:00";
                String qiantianend = new SimpleDateFormat("yyyy-MM-dd").format(d11);
                qiantianend = qiantianend + " 23:59:59";
                    //请求数据的提示框
                dialog = new ProgressDialog(this);
                dialog.setTitle("提示");
                dialog.setMessage("正在获取数据..");
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                new gethistorytask(termed,qiantianstart,qiantianend).execute();

                break;
            case R.id.mytime:
                isstart = 1;
                // isstart is already 1 here, even if the dialog is then cancelled.
                final AlertDialog timedialog = new AlertDialog.Builder(this).create();
                timedialog.show();

                Window window = timedialog.getWindow();
                window.setContentView(R.layout.dialog_time);
                // The layout goes into the dialog window after show(). Clearing
                // FLAG_ALT_FOCUSABLE_IM lets views in that window take input-method focus.
                timedialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                st = window.findViewById(R.id.sssst);
                // Each time field opens DateTimePickDialogUtil, seeded with the current time in
                // the yyyy年MM月dd日 HH:mm pattern, and passes the field itself to the picker.
                st.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String spanTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(
                                System.currentTimeMillis()));
                        DateTimePickDialogUtil dateTimePickDialogUtil = new DateTimePickDialogUtil(
                                Gethistory.this, spanTime);
                        dateTimePickDialogUtil.dateTimePickDialog(st);
                    }
                });
                final TextView et = window.findViewById(R.id.eeeeet);
                Button ok = window.findViewById(R.id.ture23233);
                Button cancel = window.findViewById(R.id.miss3434343);
                et.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String spanTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(
                                System.currentTimeMillis()));
                        DateTimePickDialogUtil dateTimePickDialogUtil = new DateTimePickDialogUtil(
                                Gethistory.this, spanTime);
                        dateTimePickDialogUtil.dateTimePickDialog(et);
                    }
                });
                // The two fields' texts go to the request exactly as displayed. The range dialog
                // closes, and the progress dialog stays until the load finishes.
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //请求数据的提示框
                        dialog = new ProgressDialog(Gethistory.this);
                        dialog.setTitle("提示");
                        dialog.setMessage("正在获取数据..");
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();

                        new gethistorytask(termed,st.getText().toString(),et.getText().toString()).execute();
                        timedialog.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timedialog.dismiss();
                    }
                });
                break;

        }
        // Returning false reports the click as not consumed.
        return false;
    }

    /**
     * Fetches one period in doInBackground, then loads its points and starts playback in
     * onPostExecute on the main thread; each menu choice or extras range runs a new instance.
     */
    private  class  gethistorytask extends AsyncTask<Void,Integer,String>{
        String termed,starttime,endtime;
        public gethistorytask(String termed,String starttime,String endtime) {
            this.termed = termed;
            this.starttime = starttime;
            this.endtime = endtime;
        }
        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread; the returned text is parsed only in onPostExecute.
            return RequestUtil.guiji(termed,starttime,endtime);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A null or non-JSON response ends in the catch, which closes the progress dialog,
                // leaves playback mode and says so.
                JSONObject object = new JSONObject(s);
                // The expected reply has success and then either a content array of points or
                // errCode and errString; a missing field throws into the catch.
                Boolean success = object.getBoolean("success");
                if(success){
                    showTipInfo("获取位置成功！");
                    JSONArray jsonArray = object.getJSONArray("content");
                    // A new period replaces the last one's points and starts from its first.
                    if (timer != null) timer.cancel();
                    lpos.clear(); latLngs.clear(); num = 0;
                    // Fields map to the point by name, except gpstime, which becomes recvtime.
                    // Malformed entries throw into the catch.
                    for(int i=0;i < jsonArray.length(); i++){
                        JSONObject o = jsonArray.getJSONObject(i);
                        location location = new location();
                        location.setTerminalid(o.getInt("terminalid"));
                        location.setLng(o.getDouble("lng"));
                        location.setLat(o.getDouble("lat"));
                        location.setSpeed(o.getInt("speed"));
                        location.setRecvtime(o.getString("gpstime"));
                        location.setDirect(o.getInt("direct"));
                        location.setMileage(o.getInt("mileage"));
                        lpos.add(location);
                    }
                    if(lpos.size() == 0){
                        isstart = 0;
                        showTipInfo("无有速度的位置信息，请尝试其他时段！");
                    }else{
                        for(int i = 0; i< lpos.size(); i++){
                            location l = lpos.get(i);
                        }
                    }
                    // The bar's max is the point count, but ticks stop at index size - 1, so with
                    // 3 points it ends at 2.
                    progressBar.setMax(lpos.size());
                    if(lpos.size() != 0){
                        // The first point is shown at once, though only its mileage text is set
                        // here; the other texts first appear on the first tick. The new marker
                        // made here is the one that ticks move.
                        location loc =lpos.get(0);
                        hislicheng.setText("里程:"+loc.getMileage()/1000.0+"km");
                        //关闭数据请求的提示框
                        if (dialog != null)
                            dialog.dismiss();
                        double[] geo = new double[2];
                        double[] converts = jiupian.transform(loc.getLat(),loc.getLng(),geo);
                        LatLng sourceLatLng = new LatLng(converts[0],converts[1]);
                        marker = aMap.addMarker(new MarkerOptions().position(sourceLatLng));
                        aMap.moveCamera(CameraUpdateFactory.changeLatLng(sourceLatLng));
                        if (mapzoom == 0) {
                            aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
                        }else{
                            aMap.moveCamera(CameraUpdateFactory.zoomTo(mapzoom));
                        }
                        // Seeds the two-point window, so the first tick draws a segment starting
                        // from here.
                        latLngs.add(sourceLatLng);
                        if (timer != null){
                            timer.cancel();
                            timer = null;
                        }
                        // Playback starts on its own at a fixed 2000 ms period, whatever the bar
                        // shows; the play button or a bar release later reschedules it at the
                        // bar's speed.
                        timer = new Timer();
                        task = new TimerTask() {
                            @Override
                            public void run() {
                                // On the main thread, as the play-button task, with the same checks
                                // (a one-point period ends at the first tick).
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (timer == null) return;
                                        num++;
                                        if(num > 1){
                                            latLngs.remove(0);
                                        }
                                        if(num >= lpos.size()){
                                            timer.cancel();
                                            isstart = 0;
                                            return;
                                        }
                                        progressBar.setProgress(num);
                                        final location loc = lpos.get(num);
                                        runnableUi.run();
                                        double[] geo = new double[2];
                                        double[] converts = jiupian.transform(loc.getLat(),loc.getLng(),geo);
                                        LatLng sourceLatLng = new LatLng(converts[0],converts[1]);
                                        marker.setPosition(sourceLatLng);
                                        aMap.moveCamera(CameraUpdateFactory.changeLatLng(sourceLatLng));
                                        if (mapzoom == 0) {
                                            aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
                                        }else{
                                            aMap.moveCamera(CameraUpdateFactory.zoomTo(mapzoom));
                                        }
                                        latLngs.add(sourceLatLng);
                                        polyline = aMap.addPolyline(new PolylineOptions()
                                                .addAll(latLngs).width(10)
                                                .color(Color.parseColor("#66FF33")));
                                    }
                                });
                            }
                        };
                        timer.schedule(task,2000,2000);
                    }else{
                        if (dialog != null)
                            dialog.dismiss();
                    }
                }else{
                    //关闭数据请求的提示框
                    if (dialog != null)
                        dialog.dismiss();
                    // The server's errCode and errString are shown, and playback mode is left so
                    // play does nothing.
                    showTipInfo("获取位置失败，错误代码：" + object.getString("errCode") + ", 错误消息：" + object.getString("errString"));
                    isstart = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (dialog != null)
                    dialog.dismiss();
                isstart = 0;
                showTipInfo("获取位置失败，未知异常!");
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen is left, playback stops and the map is released.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        mMapView.onDestroy();
    }

    /**
     * Back cancels the timer at once; onDestroy later does the same for any way out of the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }
}
