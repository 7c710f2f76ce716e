/*
 * Shows the about layout when the activity is created, and keeps no state of its own.
 */
package com.cydetor.mehalarm;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen opened from MainActivity.about(); it only shows activity_about.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
