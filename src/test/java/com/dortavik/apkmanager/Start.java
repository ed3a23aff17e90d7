package com.dortavik.apkmanager;

import android.content.Intent;

import com.dortavik.apkmanager.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command, not a test: installs a few packages, launches the manifest's
 * launcher activity under Robolectric and prints the rows that its list shows.
 */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        install("com.example.camera", "Camera", "4.2", true, true, 3 * 1024 * 1024);
        install("com.example.notes", "Notes", "1.0.3", false, true, 250 * 1024);
        install("com.example.sync", "Sync Service", "2.0", false, false, 4096);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class),
                launch).setup().get();
        for (String row : waitForRows(activity, "Camera", "Notes")) {
            System.out.println(row);
        }
    }
}
