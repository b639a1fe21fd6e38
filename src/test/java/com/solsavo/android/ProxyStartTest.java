package com.solsavo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solsavo.stubs.Phone;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProxyStartTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    private ActivityController<MainActivity> app;

    @After public void tearDown() {
        Phone.stopAll();
    }

    /** A selected profile on a free SOCKS port, in the given mode; returns the port. */
    private int profile(String mode) throws Exception {
        int port = Fixtures.freePort();
        Fixtures.select(ctx, "测试", Fixtures.coreConfig(port));
        ProxyMode.set(ctx, mode);
        return port;
    }

    private boolean until(final String text) {
        return until(new Callable<Boolean>() {
            @Override public Boolean call() { return Phone.screenText(app.get()).contains(text); }
        });
    }

    private boolean until(Callable<Boolean> done) {
        return Phone.runUntil(app.get(), 15000, done);
    }

    private Callable<Boolean> stopped(final int port) {
        return new Callable<Boolean>() {
            @Override public Boolean call() { return !XrayService.isRunning() && !Fixtures.listening(port); }
        };
    }

    @Test public void startsCoreReachesConnectedAndStops() throws Exception {
        int socks = profile(ProxyMode.GLOBAL);
        HttpServer web = Fixtures.webServer();
        try {
            app = Phone.open(null);
            Fixtures.tap(app.get(), "启动代理");
            assertTrue(until("已连接"));
            assertNotNull(Fixtures.find(app.get(), "SOCKS5 127.0.0.1:" + socks));
            assertTrue(Fixtures.getViaSocks(socks, web.getAddress().getPort()).contains(Fixtures.PAGE));
            Fixtures.tap(app.get(), "停止代理");
            assertTrue(until("已停止"));
            assertTrue(until(stopped(socks)));
        } finally {
            web.stop(0);
        }
    }

    @Test public void rejectedConfigShowsCoreFirstLine() throws Exception {
        Fixtures.select(ctx, "坏", Fixtures.coreConfig(Fixtures.freePort()).replace("\"socks\"", "\"nosuch\""));
        ProxyMode.set(ctx, ProxyMode.GLOBAL);
        LogBuffer.clear();
        app = Phone.open(null);
        Fixtures.tap(app.get(), "启动代理");
        assertTrue(until("启动失败"));
        String err = XrayService.getLastError(), core = null;
        for (String l : LogBuffer.snapshot()) if (l.contains(" [xray] ")) core = l;
        assertEquals("进程在启动后立即退出: " + core.split(" \\[xray\\] ")[1].split("\n")[0], err);
        assertTrue(Phone.screenText(app.get()).contains(err));
    }

    @Test public void deepLinksStartAndStop() throws Exception {
        int socks = profile(ProxyMode.GLOBAL);
        app = Phone.open("solsavo://start");
        assertTrue(until("已连接"));
        Fixtures.tap(app.get(), "停止代理");
        assertTrue(until(stopped(socks)));
        app.recreate(); // a rotation does not run the link again
        Phone.run(app.get(), 1000);
        assertFalse(XrayService.isStarting() || XrayService.isRunning());
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solsavo://start")));
        assertTrue(until("已连接"));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solsavo://stop")));
        assertTrue(until(stopped(socks)));
    }

    @Test public void startsOnOpenWithAutoStartAndAfterKill() throws Exception {
        int socks = profile(ProxyMode.GLOBAL);
        prefs.edit().putBoolean(MainActivity.KEY_AUTO_START, true).commit();
        app = Phone.open(null);
        assertTrue(until("已连接"));
        Phone.stopAll(); // killed while running: was_running stays set
        app.pause().stop().destroy();
        assertTrue(until(stopped(socks)));
        prefs.edit().putBoolean(MainActivity.KEY_AUTO_START, false).commit();
        LogBuffer.clear();
        app = Phone.open(null);
        assertTrue(until("已连接"));
        assertTrue(LogBuffer.snapshot().toString().contains("检测到上次处于代理开启状态，自动恢复"));
    }

    @Test public void lanSwitchListensOnAllAddresses() throws Exception {
        int socks = profile(ProxyMode.GLOBAL);
        prefs.edit().putBoolean(MainActivity.KEY_ALLOW_LAN, true).commit();
        app = Phone.open(null);
        Fixtures.tap(app.get(), "启动代理");
        assertTrue(until("已连接"));
        assertTrue(until("SOCKS5 0.0.0.0:" + socks));
        String written = ProfileStore.readText(new File(ConfigStore.runDir(ctx), "config.json"));
        assertTrue(written.contains("\"listen\": \"0.0.0.0\""));
    }

    @Test public void notificationStopActionStopsCore() throws Exception {
        int socks = profile(ProxyMode.GLOBAL);
        app = Phone.open(null);
        Fixtures.tap(app.get(), "启动代理");
        assertTrue(until("已连接"));
        Notification n = shadowOf(Phone.service(XrayService.class)).getLastForegroundNotification();
        assertEquals("停止代理", n.actions[0].title.toString());
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertTrue(shadowOf(n.actions[0].actionIntent).isServiceIntent());
        assertEquals(XrayService.ACTION_STOP, stop.getAction());
        assertEquals(XrayService.class.getName(), stop.getComponent().getClassName());
        n.actions[0].actionIntent.send();
        assertTrue(until(stopped(socks)));
    }

    @Test public void rootModeSetsAndClearsSystemProxy() throws Exception {
        profile(ProxyMode.ROOT);
        HttpServer web = Fixtures.webServer();
        try {
            app = Phone.open(null);
            Fixtures.tap(app.get(), "启动代理");
            assertTrue(until("系统代理: 127.0.0.1:8118"));
            assertEquals("127.0.0.1:8118", RootProxy.query());
            assertTrue(Fixtures.getViaHttpProxy(8118, web.getAddress().getPort()).contains(Fixtures.PAGE));
            Fixtures.tap(app.get(), "停止代理");
            assertTrue(until(stopped(8118)));
            assertTrue(until(new Callable<Boolean>() {
                @Override public Boolean call() { return RootProxy.query().matches("null|:0|"); }
            }));
        } finally {
            web.stop(0);
        }
    }

    /** Pins http_proxy to value (an immutable file): the device ignores put and delete. */
    private boolean pin(String value) throws Exception {
        File f = new File(Phone.stubsDir().getParentFile(), "target/device-settings/http_proxy");
        f.getParentFile().mkdirs();
        String cmd = "chattr -i " + f + " 2>/dev/null; rm -f " + f;
        if (value != null) cmd += "; printf %s '" + value + "' > " + f + " && chattr +i " + f;
        return new ProcessBuilder("sh", "-c", cmd).start().waitFor() == 0;
    }

    @Test public void rootProxyTrustsOnlyTheReadBack() throws Exception {
        try {
            assertTrue(pin("10.0.0.1:3128"));
            assertFalse(RootProxy.enable("127.0.0.1:8118"));
            assertEquals("系统代理为 10.0.0.1:3128", RootProxy.lastError);
            assertFalse(RootProxy.disable());
            for (String cleared : new String[] {":0", "null", ""}) {
                assertTrue(pin(cleared) && RootProxy.disable());
            }
        } finally {
            pin(null);
        }
    }
}
