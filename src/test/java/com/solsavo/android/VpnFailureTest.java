package com.solsavo.android;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.solsavo.stubs.Phone;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The failures VpnProxyService names, driven by an ACTION_START intent. */
@RunWith(RobolectricTestRunner.class)
public class VpnFailureTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @After public void tearDown() { Phone.stopAll(); }

    private String start(String mode) {
        ProxyMode.set(ctx, mode);
        ctx.startService(new Intent(ctx, VpnProxyService.class).setAction(VpnProxyService.ACTION_START));
        Phone.deliverServices();
        assertFalse(VpnProxyService.isActive());
        return VpnProxyService.getLastError();
    }

    @Test public void smartModeWithoutApps() {
        assertEquals("智能代理模式下请先选择要代理的应用", start(ProxyMode.SMART));
    }

    @Test public void allTickedAppsGone() {
        VpnProxyService.setSelectedApps(ctx, Collections.singleton("com.example.gone"));
        assertEquals("所选应用都不存在了，请重新选择", start(ProxyMode.SMART));
    }

    @Test public void rootModeBuildsNoVpn() {
        assertEquals("当前是 Root 模式，不建立 VPN", start(ProxyMode.ROOT));
    }

    @Test public void takenProxyPort() throws Exception {
        try (ServerSocket taken = new ServerSocket(8118, 1, InetAddress.getLoopbackAddress())) {
            assertFalse(LocalHttpProxy.start(8118, "127.0.0.1", 1080));
            assertEquals("本地反代启动失败（端口占用）", start(ProxyMode.GLOBAL));
        }
    }
}
