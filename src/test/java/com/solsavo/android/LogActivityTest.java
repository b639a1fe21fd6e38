/*
 * Opens LogActivity, adds a LogBuffer line and advances the main looper one second so the screen
 * shows it, then taps 清空 and checks that both the view and the buffer are empty.
 */
package com.solsavo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Test public void showsBufferAndClears() {
        LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        LogBuffer.add("[test] 第一行");
        // 停留期间每秒刷新
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(logText(screen).contains("[test] 第一行"));
        Fixtures.tap(screen, "清空");
        // An empty log shows this placeholder instead of blank text.
        assertEquals("（暂无日志）", logText(screen));
        assertTrue(LogBuffer.snapshot().isEmpty());
    }

    private static String logText(LogActivity screen) {
        android.widget.ScrollView scroll = (android.widget.ScrollView)
                ((android.view.ViewGroup) Fixtures.find(screen, "日志").getParent().getParent()).getChildAt(1);
        return ((android.widget.TextView) scroll.getChildAt(0)).getText().toString();
    }
}
