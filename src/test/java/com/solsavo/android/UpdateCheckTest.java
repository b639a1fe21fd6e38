package com.solsavo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.solsavo.stubs.Phone;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 检查 and the daily check against the config API stand-in's update.json. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Process api;

    @After public void tearDown() throws Exception {
        api.destroy();
        api.waitFor();
    }

    private void serve(int code, String name) throws Exception {
        api = ConfigFetchTest.startApi("{}", "{\"versionCode\":" + code + ",\"versionName\":\"" + name
                + "\",\"url\":\"https://config-api.example/solsavo-" + name + ".apk\"}");
    }

    private static int logged(String line) {
        int n = 0;
        for (String s : LogBuffer.snapshot()) n += s.endsWith(line) ? 1 : 0;
        return n;
    }

    @Test public void newerVersionPromptsAndDownloadOpensItsUrl() throws Exception {
        serve(2, "2.0");
        final MainActivity a = Phone.open(null).get();
        Fixtures.tap(a, "检查");
        assertTrue(Phone.runUntil(a, 10000, new Callable<Boolean>() {
            @Override public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing();
            }
        }));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0", shadowOf(d).getTitle().toString());
        shadowOf(a).clearNextStartedActivities();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://config-api.example/solsavo-2.0.apk", view.getDataString());
    }

    @Test public void sameVersionToastsUpToDate() throws Exception {
        serve(1, "1.0");
        MainActivity a = Phone.open(null).get();
        Fixtures.tap(a, "检查");
        assertTrue(Phone.runUntil(a, 10000, new Callable<Boolean>() {
            @Override public Boolean call() { return "已是最新版本（1.0）".equals(ShadowToast.getTextOfLatestToast()); }
        }));
    }

    @Test public void dailyCheckLogsOncePerDay() throws Exception {
        serve(3, "3.0");
        LogBuffer.clear();
        final String line = "[upd] 最新版本 3.0";
        assertTrue(Phone.runUntil(Phone.open(null).get(), 10000, new Callable<Boolean>() {
            @Override public Boolean call() { return logged(line) == 1; }
        }));
        Phone.run(Phone.open(null).get(), 1500);
        assertEquals(1, logged(line));
    }
}
