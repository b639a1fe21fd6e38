/*
 * Checks ConfigStore's reading and rewriting of core configs: the inbound port and endpoint, the
 * summary line, the listen rewrite for LAN, validation of JSON with comments, and the build of the
 * runtime config from the selected profile. Pure string checks come first, and the runtime check
 * writes into runDir.
 */
package com.solsavo.android;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private static final String VMESS = "{\"inbounds\":[{\"listen\":\"0.0.0.0\",\"port\":10808}],"
            + "\"outbounds\":[{\"protocol\":\"vmess\",\"settings\":{\"vnext\":[{\"address\":\"a.example\",\"port\":8443}]}}]}";

    @Test public void portAndEndpointComeFromInbounds() {
        // Both null and a config without inbounds fall back to 1080.
        assertEquals(1080, ConfigStore.port(null));
        assertEquals(1080, ConfigStore.port("{}"));
        // substring(1) drops VMESS's opening brace, so an api object with port 99 comes first; the
        // result is still 10808, so the port is taken from inbounds and not from the first "port"
        // key.
        assertEquals(10808, ConfigStore.port("{\"api\":{\"port\":99}," + VMESS.substring(1)));
        assertEquals("0.0.0.0:10808", ConfigStore.endpoint(VMESS));
        // An empty listen is shown as 127.0.0.1.
        assertEquals("127.0.0.1:2000", ConfigStore.endpoint("{\"inbounds\":[{\"listen\":\"\",\"port\":2000}]}"));
    }

    @Test public void summaryNamesProtocolServerAndLocalPort() {
        assertEquals("（空配置）", ConfigStore.summary("  "));
        assertEquals("VMESS · a.example:8443 · 本地 :10808", ConfigStore.summary(VMESS));
        assertEquals("VLESS · 未填写服务器:443 · 本地 :1080",
                ConfigStore.summary(ProfileStore.defaultTemplate(RuntimeEnvironment.getApplication())));
    }

    @Test public void rewriteOpensListenOnlyForLan() {
        String local = "{\"listen\": \"127.0.0.1\", \"b\": {\"listen\":\"localhost\"}}";
        // assertSame proves that with LAN off the same string instance comes back, with no copy.
        assertSame(local, ConfigStore.rewrite(local, null, false));
        assertEquals("{\"listen\": \"0.0.0.0\", \"b\": {\"listen\":\"0.0.0.0\"}}",
                ConfigStore.rewrite(local, null, true));
    }

    @Test public void validateAcceptsCommentsAndReportsErrors() {
        // Line and block comments pass; validate returns null when the input is valid and a
        // message otherwise.
        assertNull(ConfigStore.validate("// 注释\n{ /* 块 */ \"a\": 1 }"));
        assertNotNull(ConfigStore.validate("{ \"a\": }"));
    }

    @Test public void runtimeConfigNeedsSelectionAndFollowsLanSwitch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File out = new File(ConfigStore.runDir(ctx), "config.json");
        out.getParentFile().mkdirs();
        try {
            // With nothing selected the build throws IOException and writes no file.
            ConfigStore.buildRuntimeConfig(ctx, false, out);
            fail("no selection must fail");
        } catch (IOException expected) {
            assertFalse(out.exists());
        }
        Fixtures.select(ctx, "a", Fixtures.coreConfig(2345));
        ConfigStore.buildRuntimeConfig(ctx, true, out);
        assertEquals("0.0.0.0:2345", ConfigStore.readEndpoint(out));
        assertEquals(2345, ConfigStore.readSocksPort(ctx));
        // The runtime config.json lives outside filesDir, where ProfileStore.ensureMigrated looks
        // for the old config.json.
        assertNotEquals(ctx.getFilesDir(), ConfigStore.runDir(ctx));
    }
}
