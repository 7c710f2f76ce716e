package com.cydetor.mehalarm;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainScreenWithSavedModeChecked() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.cydetor.mehalarm.pref_file_key", Context.MODE_PRIVATE)
                .edit().putInt(MainActivity.SAVED_STAT, MainActivity.SET_NOTI).commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.setnoti)).isChecked());
    }
}
