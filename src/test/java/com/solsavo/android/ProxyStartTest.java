package com.solsavo.android;

import static org.junit.Assert.*;

import com.solsavo.stubs.Phone;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProxyStartTest {
    private ActivityController<MainActivity> app;

    @After public void tearDown() {
        Phone.stopAll();
    }

    private Callable<Boolean> shows(final String text) {
        return new Callable<Boolean>() {
            @Override public Boolean call() { return Fixtures.find(app.get(), text) != null; }
        };
    }

    @Test public void startsCoreReachesConnectedAndStops() throws Exception {
        int socks = Fixtures.freePort();
        Fixtures.select(RuntimeEnvironment.getApplication(), "测试", Fixtures.coreConfig(socks));
        ProxyMode.set(RuntimeEnvironment.getApplication(), ProxyMode.GLOBAL);
        HttpServer web = Fixtures.webServer();
        try {
            app = Phone.open(null);
            Fixtures.tap(app.get(), "启动代理");
            assertTrue(Phone.runUntil(app.get(), 15000, shows("已连接")));
            assertNotNull(Fixtures.find(app.get(), "SOCKS5 127.0.0.1:" + socks));
            assertTrue(Fixtures.getViaSocks(socks, web.getAddress().getPort()).contains(Fixtures.PAGE));
            Fixtures.tap(app.get(), "停止代理");
            assertTrue(Phone.runUntil(app.get(), 8000, shows("已停止")));
            assertTrue(Phone.runUntil(app.get(), 5000, new Callable<Boolean>() {
                @Override public Boolean call() { return !Fixtures.listening(socks); }
            }));
        } finally {
            web.stop(0);
        }
    }
}
