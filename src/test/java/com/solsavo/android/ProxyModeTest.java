package com.solsavo.android;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyModeTest {

    @Test public void unknownModesFallBackToSmart() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(ProxyMode.SMART, ProxyMode.get(ctx));
        ProxyMode.set(ctx, ProxyMode.ROOT);
        assertEquals(ProxyMode.ROOT, ProxyMode.get(ctx));
        ProxyMode.set(ctx, null);
        assertEquals(ProxyMode.SMART, ProxyMode.get(ctx));
        ctx.getSharedPreferences("solsavo", Context.MODE_PRIVATE).edit().putString("proxy_mode", "vpn").apply();
        assertEquals(ProxyMode.SMART, ProxyMode.get(ctx));
        assertEquals("智能代理", ProxyMode.label("vpn"));
        assertEquals(ProxyMode.description(ProxyMode.SMART), ProxyMode.description(null));
    }

    @Test public void onlySmartAndGlobalNeedVpn() {
        assertTrue(ProxyMode.isVpnMode(ProxyMode.SMART));
        assertTrue(ProxyMode.isVpnMode(ProxyMode.GLOBAL));
        assertFalse(ProxyMode.isVpnMode(ProxyMode.ROOT));
        assertFalse(ProxyMode.isVpnMode("vpn"));
    }
}
