/*
 * Shows and edits the current user's profile. onCreate fills the inputs from the "SP" preferences
 * and starts a thread that downloads the user's photo; a Handler then shows the photo on the UI
 * thread. A date dialog writes the birthday text, and the image picker stores the chosen file path
 * in imageselpath through onActivityResult. The confirm button puts the fields and an optional
 * photo file into xiugaiinfoTask, which sends them with RequestUtil.xiugai. When the JSON reply
 * reports success, the task saves the shown values back to "SP", so the next onCreate starts from
 * them.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.FileUtil;
import cn.pelvalor.bracelet.util.RequestConstant;
import cn.pelvalor.bracelet.util.RequestUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Xiugaiinfo extends Activity {
    /**
     * Inputs that onCreate fills from preferences and that the confirm button and the success
     * handler read back.
     */
    EditText realname,password,address,email,phone,shenfenzheng,birthday,photo,sex;
    Button okButton;
    TextView birthdayView;
    private Calendar showDate;
    /**
     * Empty until an image is picked, and the confirm button builds a photo file only when it is
     * non-empty, so a request made without picking an image carries no photo.
     */
    private String imageselpath="";
    TextView selectImageButton;
    /**
     * Set in onCreate before the download thread starts, because that thread puts it into the
     * userid query parameter.
     */
    String userid="";
    ImageView userphoto;
    /**
     * Request code that links startActivityForResult to the matching branch in onActivityResult.
     */
    private static final int PICTURE=10086;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xiugaiinfo);

        //获取输入框
        realname = findViewById(R.id.xiugai_account);
        // The same "SP" store that a successful update writes, so each field shows its last saved
        // value, or empty text when the key is missing.
        SharedPreferences preferences=getSharedPreferences("SP", Activity.MODE_PRIVATE);
        // Serves both as the userid for the photo download and as the "id" sent on submit, and
        // falls back to the literal default when "ip" is missing.
        final String accountName = preferences.getString("ip", "aaa");
        userid=accountName;
        password=findViewById(R.id.xiugai_passeord);
        email=findViewById(R.id.xiugai_email);
        email.setText(preferences.getString("email", ""));
        phone=findViewById(R.id.xiugai_phone);
        phone.setText(preferences.getString("phone", ""));
        realname.setText(preferences.getString("realname", ""));
        shenfenzheng=findViewById(R.id.xiugai_shenfenzheng);
        shenfenzheng.setText(preferences.getString("idcard",""));
        address=findViewById(R.id.xiugai_adress);
        address.setText(preferences.getString("address",""));

        //获得日期
        birthdayView = findViewById(R.id.xiugai_et_birthday);
        birthdayView.setText(preferences.getString("birthday","") );
        // Starts at today, and the dialog keeps it updated, so the dialog reopens on the last
        // chosen date.
        showDate = Calendar.getInstance();
        ImageView pickDateImg = findViewById(R.id.pickimg);
        pickDateImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
        //修改按钮
        okButton = findViewById(R.id.xiugai_ture);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id comes from preferences and not from an input, so the user cannot change
                // which account is updated.
                String idstr=accountName;
                String pwdstr = password.getText().toString();
                String emailstr = email.getText().toString();
                String phonestr =phone.getText().toString();
                String realnamestr= realname.getText().toString();
                String sexstr ;
                RadioGroup radioGroup=findViewById(R.id.xiugai_radio_sex);
                // Maps the checked button to a code. For example, checking female sends sex "2",
                // while no selection returns -1, hits default and leaves "sex" out of the map.
                switch(radioGroup.getCheckedRadioButtonId()){
                    case R.id.xiugai_rb_man:
                        sexstr = "1";
                        break;
                    case R.id.xiugai_rb_female:
                        sexstr = "2";
                        break;
                    case R.id.xiugai_rb_other:
                        sexstr = "3";
                        break;
                    default:
                        // 未选择性别时不提交该字段
                        sexstr = null;
                        break;
                }
                String birthdaystr= birthdayView.getText().toString();
                String idcardstr= shenfenzheng.getText().toString();
                String addressstr=address.getText().toString();
                // Stays null when no image was picked, and the task then passes null as the photo
                // to RequestUtil.xiugai.
                File file = null;
                // Keys are the request field names. Every value is a String taken from the screen
                // at the moment of the click.
                HashMap map = new HashMap();
                map.put("id", idstr);
                map.put("pwd", pwdstr);
                map.put("email", emailstr);
                map.put("phone", phonestr);
                map.put("realname", realnamestr);
                if (sexstr != null) {
                    map.put("sex", sexstr);
                }
                map.put("birthday", birthdaystr);
                map.put("idcard", idcardstr);
                map.put("address", addressstr);
                if(!imageselpath.isEmpty()) {
                    file = RequestUtil.getBitMBitmap(imageselpath);
                }
                // Runs the request off the main thread, and each click starts a separate task.
                new xiugaiinfoTask(map,file).execute();
            }
        });
        //修改头像
        selectImageButton = findViewById(R.id.xiugai_info_selectimage);
        selectImageButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // ACTION_OPEN_DOCUMENT exists only from API 19 (KitKat) on, so older devices use
                // ACTION_GET_CONTENT.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                }else {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                }
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, PICTURE);
            }
        });

        userphoto=findViewById(R.id.info_imageview_photo);

        // Android forbids network access on the main thread, so the download runs here and hands
        // the bitmap to handle. If the download fails, the bitmap is null and setImageBitmap(null)
        // leaves the view empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap b = getURLimage(RequestConstant.URL_getuserimg + "?userid=" + userid);
                Message msg = new Message();
                msg.what = 0;
                msg.obj = b;
                System.out.println("000");
                handle.sendMessage(msg);
            }
        }).start();



    }

    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread where
     * userphoto may be touched. Only messages with what 0 are handled.
     */
    private Handler handle = new Handler() {
        public void handleMessage(Message msg)
        {
            if (msg.what == 0x00)
            {
                System.out.println("111");
                Bitmap bitmap = (Bitmap) msg.obj;
                userphoto.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * Connect timeout is 6000 ms. Any exception is printed and null is returned. The inner finally
     * closes the stream and the outer finally disconnects, even when decoding fails.
     */
    public Bitmap getURLimage(String url) {
        Bitmap bmp = null;
        HttpURLConnection conn = null;
        try {
            URL myurl = new URL(url);
            conn = (HttpURLConnection) myurl.openConnection();
            conn.setConnectTimeout(6000); //设置超时
            conn.setDoInput(true);
            conn.setUseCaches(false); //不缓存
            conn.connect();
            InputStream is = conn.getInputStream();//获得图片的数据流
            try {
                bmp = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return bmp;
    }
    //显示日期设置对话框
    private void showDateDialog() {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Stored so that the next showDateDialog opens on this date.
                showDate.set(Calendar.YEAR, year);
                showDate.set(Calendar.MONTH, monthOfYear);
                showDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Calendar calendar = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, while the "MM" pattern prints it
                // one-based. For example, 1990, 4, 9 becomes "1990-05-09".
                calendar.set(year, monthOfYear, dayOfMonth);
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd");
                // calendar keeps the current time of day. Only the date part reaches the text
                // through the formatter.
                Date time = calendar.getTime();
                birthdayView.setText(formatter.format(time));
            }
        }, showDate.get(Calendar.YEAR), showDate.get(Calendar.MONTH), showDate
                .get(Calendar.DAY_OF_MONTH)).show();
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the picker is closed without a choice. This returns before reaching
        // super.
        if (data == null) {
            return;
        }
        final Uri uri = data.getData();
        if (requestCode == PICTURE) {
            // The path resolved by FileUtil is kept for the next submit, while the preview is
            // loaded straight from the content uri.
            imageselpath = FileUtil.getUriPath(this,uri);
            ImageView image = findViewById(R.id.info_imageview_photo);
            if(data != null){
                image.setImageURI(data.getData());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Holds the map and the file for a single request. doInBackground returns the raw response
     * text, or null, for onPostExecute to parse.
     */
    private class xiugaiinfoTask extends AsyncTask<Void, Integer, String> {
        HashMap para;
        File photo;

        public xiugaiinfoTask(HashMap para, File photo) {
            this.para = para;
            this.photo = photo;
        }

        protected String doInBackground(Void... params) {
            //利用请求工具类，调用xiugai方法
            return RequestUtil.xiugai(para, photo);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // With no response there is nothing to parse, so the generic failure is shown.
                if (result == null) {
                    showTipInfo("修改失败，未知异常!");
                    return;
                }

                //解析json
                JSONObject json = new JSONObject(result);
                //如果提交成功
                if (json.getBoolean("success")) {
                    showTipInfo("修改信息成功!");
                    //将现在的信息保存到手机中
                    SharedPreferences.Editor editor=getSharedPreferences("SP", Activity.MODE_PRIVATE).edit();
                    editor.putString("email", email.getText().toString());
                    editor.putString("phone", phone.getText().toString());
                    editor.putString("realname",realname.getText().toString());
                    editor.putString("birthday",birthdayView.getText().toString());
                    editor.putString("idcard",shenfenzheng.getText().toString());
                    editor.putString("address",address.getText().toString());
                    // commit writes to storage synchronously before returning.
                    editor.commit();
                } else {
                    // If either "errCode" or "errString" is missing, getString throws and the
                    // catch shows the generic failure.
                    showTipInfo("修改信息失败，错误代码：" + json.getString("errCode") + ", 错误消息：" + json.getString("errString"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showTipInfo("修改失败，未知异常!");
            }
        }
    }

    //吐司
    public void showTipInfo(String info){
        // Short toast on this activity, called from the UI thread by onPostExecute.
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }
}
