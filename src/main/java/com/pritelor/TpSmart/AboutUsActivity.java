/*
 * Builds the about screen in code: a vertical LinearLayout with one TextView for the app name and
 * version, followed by one TextView for each entry of MainActivity.footer, in that order.
 */
package com.pritelor.TpSmart;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the version and the brand's footer lines.
 */
public class AboutUsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        // If the package lookup fails, version keeps this initial value, so the screen still
        // opens.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        addLine(layout, getString(R.string.app_name) + " Version " + version);
        for (String line : MainActivity.footer) {
            addLine(layout, line);
        }
        setContentView(layout);
    }

    private void addLine(LinearLayout layout, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        layout.addView(view);
    }
}
