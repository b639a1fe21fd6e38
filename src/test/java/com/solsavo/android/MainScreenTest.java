/*
 * Opens a fresh MainActivity in each test and checks the labels of the stopped state, that a mode
 * tap is stored and hides the app picker button, that the battery row asks to ignore optimisation,
 * and that filesDir/config.json turns into a selected profile.
 */
package com.solsavo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void opensStoppedWithModesAndNoConfig() {
        MainActivity a = open();
        for (String text : new String[]{"已停止", "启动代理", "智能代理", "全局代理", "Root 全局代理",
                "未选择（点击管理导入）", "允许局域网访问", "打开应用时自动启动", "电池优化", "当前版本 1.0"}) {
            // find matches by prefix on visible views, and the text doubles as the failure
            // message, so a missing label is named.
            assertNotNull(text, Fixtures.find(a, text));
        }
    }

    @Test public void modeTapStoresModeAndHidesAppsButton() {
        MainActivity a = open();
        assertNotNull(Fixtures.find(a, "选择要代理的应用"));
        Fixtures.tap(a, "全局代理");
        assertEquals(ProxyMode.GLOBAL, ProxyMode.get(a));
        // find skips views that are not VISIBLE, so null here means the button is hidden or gone
        // in global mode.
        assertNull(Fixtures.find(a, "选择要代理的应用"));
    }

    @Test public void batteryRowAsksToIgnoreOptimisation() {
        MainActivity a = open();
        Fixtures.tap(a, "电池优化");
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, sent.getAction());
        // The request targets this app's own package through a package: URI.
        assertEquals("package:com.solsavo.android", sent.getDataString());
    }

    @Test public void oldConfigFileBecomesSelectedProfile() throws Exception {
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.json");
        // Written before the activity opens; the test then finds a profile named 原有配置 holding
        // exactly this text as the selected JSON.
        ProfileStore.writeText(old, Fixtures.coreConfig(1080));
        MainActivity a = open();
        View row = Fixtures.find(a, "原有配置");
        assertNotNull(row);
        assertEquals(Fixtures.coreConfig(1080), ProfileStore.selectedJson(a));
    }
}
