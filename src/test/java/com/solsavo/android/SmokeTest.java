package com.solsavo.android;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void opens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.getWindow().getDecorView());
        System.out.println("VERSION " + Updater.currentVersionName(a) + " " + Updater.currentVersionCode(a));
    }
}
