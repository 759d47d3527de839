/*
 * Registration form that collects text fields, a birthday from a date picker, a sex choice and an
 * optional photo, then sends them to the server. onActivityResult keeps the picked image's file
 * path in imageselpath. onClickRegister takes a View so a layout can bind it; it packs the fields
 * into a map, turns any picked path into a File and starts a RegisterTask. The task calls
 * RequestUtil.register off the main thread and finishes the activity only when the JSON reply has
 * success true.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.FileUtil;
import cn.pelvalor.bracelet.util.RequestUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class RegisterActivity extends Activity {
    /**
     * Request code that lets onActivityResult recognise the image picker's result.
     */
    private final static int PICTURE = 10086;

    /**
     * Holds the last chosen date so the picker reopens on it; it starts at the current date.
     */
    private Calendar showDate;

    TextView birthdayView;
    int mMonth, mDay, mYear;

    ImageView pickDateView;
    TextView selectImageButton;

    /**
     * Empty means no image has been picked, and onClickRegister then sends no photo.
     */
    private String imageselpath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        birthdayView = findViewById(R.id.reg_et_birthday);
        showDate = Calendar.getInstance();

        pickDateView = findViewById(R.id.reg_pickimg);
        pickDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });

        selectImageButton = findViewById(R.id.reg_btn_selectimage);
        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // ACTION_OPEN_DOCUMENT exists only from KitKat on, so older devices use the
                // GET_CONTENT picker.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                } else {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                }
                intent.setType("image/*");
                // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, PICTURE);
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result data, as after a cancelled picker, the earlier selection is kept.
        if (data == null) {
            return;
        }
        Uri uri = data.getData();
        if (requestCode == PICTURE) {
            // The path is used for the upload, while the preview below is loaded from the URI
            // itself.
            imageselpath = FileUtil.getUriPath(this, uri);
            ImageView photoView = findViewById(R.id.reg_imageview_photo);
            if (data != null) {
                photoView.setImageURI(data.getData());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickRegister(View view) {
        HashMap para = new HashMap();
        para.put("user", ((EditText) findViewById(R.id.reg_et_user)).getText().toString());
        para.put("pwd", ((EditText) findViewById(R.id.reg_et_pwd)).getText().toString());
        para.put("email", ((EditText) findViewById(R.id.reg_et_email)).getText().toString());
        para.put("phone", ((EditText) findViewById(R.id.reg_et_phone)).getText().toString());
        para.put("realname", ((EditText) findViewById(R.id.reg_et_realname)).getText().toString());
        para.put("birthday", birthdayView.getText().toString());
        para.put("idcard", ((EditText) findViewById(R.id.reg_et_idcard)).getText().toString());
        para.put("address", ((EditText) findViewById(R.id.reg_et_address)).getText().toString());
        // A picked path goes through RequestUtil.getBitMBitmap, and the File it returns is sent as
        // the photo.
        File file = imageselpath.isEmpty() ? null : RequestUtil.getBitMBitmap(imageselpath);
        // Radio buttons map to sex codes: man 1, female 2, other 3. With none checked the id is
        // -1, which matches no case, so no "sex" entry is sent.
        switch(((RadioGroup) findViewById(R.id.reg_radio_sex)).getCheckedRadioButtonId()) {
            case R.id.reg_rb_man:
                para.put("sex", "1");
                break;
            case R.id.reg_rb_female:
                para.put("sex", "2");
                break;
            case R.id.reg_rb_other:
                para.put("sex", "3");
                break;
        }

        new RegisterTask(para, file).execute();
    }

    private void showDateDialog() {
        Dialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int month, int day) {
                showDate.set(Calendar.YEAR, year);
                // DatePicker and Calendar both count months from zero, so month passes through
                // unchanged. For example, 5 March 2001 arrives as month 2 and is shown as
                // 2001-03-05.
                showDate.set(Calendar.MONTH, month);
                showDate.set(Calendar.DAY_OF_MONTH, day);
                // A fresh Calendar keeps the current time of day, but only the date reaches the
                // yyyy-MM-dd text.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date birthDay = calendar.getTime();

                birthdayView.setText(formatter.format(birthDay));
            }
        }, showDate.get(Calendar.YEAR), showDate.get(Calendar.MONTH), showDate.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    private class RegisterTask extends AsyncTask<Void, Integer, String> {
        /**
         * Form values and photo for the background call; photo is null when no image was picked.
         */
        HashMap para;
        File photo;

        public RegisterTask(HashMap para, File photo) {
            this.para = para;
            this.photo = photo;
        }

        @Override
        protected String doInBackground(Void... params) {
            return RequestUtil.register(para, photo);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // No answer, non-JSON or missing fields end in the catch, which says so.
                JSONObject response = new JSONObject(s);

                // Success closes the form. Otherwise the server's errCode and errString are shown
                // and the entered values stay for correction.
                if (response.getBoolean("success")) {
                    showTipInfo("用户注册成功!");

                    finish();
                    return;
                }

                showTipInfo("用户注册失败，错误代码：" + response.getString("errCode") + ", 错误消息：" + response.getString("errString"));
            } catch (Exception e) {
                e.printStackTrace();
                showTipInfo("用户注册失败，未知异常!");
            }
        }
    }

    public void showTipInfo(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
