/*
 * Shows the app's label and its version name, both read from the package manager, in two text
 * views.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import cn.pelvalor.bracelet.R;

/**
 * The app's name and version.
 */
public class AboutUs extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        ((TextView) findViewById(R.id.about_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        // The lookup is for the app's own package; if it fails, the trace is printed and the
        // version view keeps whatever the layout gave it.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText("版本：" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
