package com.solsavo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solsavo.stubs.Phone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The password dialog and solsavo://fetch against the config API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    /**
     * The same string goes to the server as a process argument and to the app as typed text or an
     * encoded link, so a quote, a backslash, a space or non-ASCII text altered on either path
     * makes the passwords differ.
     */
    static final String PWD = "p\"a\\s 密码";
    private static Process api;
    private ActivityController<MainActivity> app;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Starts the config API stand-in as its own process with these files and waits for 443. */
    static Process startApi(String config, String update) throws Exception {
        // Both answer files and the server log go into the directory that holds the keystore named
        // by api.keystore, next to test-classes.
        File target = new File(System.getProperty("api.keystore")).getParentFile();
        File cfg = new File(target, "api-config.json"), upd = new File(target, "api-update.json");
        Files.write(cfg.toPath(), config.getBytes(StandardCharsets.UTF_8));
        Files.write(upd.toPath(), update.getBytes(StandardCharsets.UTF_8));
        // The child JVM uses the running JDK's java binary, and its stdout and stderr both go to
        // api-server.log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File(target, "test-classes").getPath(), "com.solsavo.stubs.ConfigApiServer",
                System.getProperty("api.keystore"), PWD, cfg.getPath(), upd.getPath())
                .redirectErrorStream(true).redirectOutput(new File(target, "api-server.log")).start();
        // Polls up to 150 times at 100 ms, about 15 s, before the assertion gives up.
        for (int i = 0; i < 150 && !Fixtures.listening(443); i++) Thread.sleep(100);
        assertTrue("config API up", Fixtures.listening(443));
        return p;
    }

    @BeforeClass public static void up() throws Exception {
        // The served config's socks inbound takes a free port, so it does not clash with a port
        // already in use; the update answer is an empty object.
        api = startApi(Fixtures.coreConfig(Fixtures.freePort()), "{}");
    }

    @AfterClass public static void down() throws Exception {
        api.destroy();
        // waitFor blocks until the killed process has exited.
        api.waitFor();
    }

    @After public void tearDown() {
        Phone.stopAll();
    }

    private boolean until(Callable<Boolean> done) {
        // Waits up to 15000 ms and returns whether done became true in that time.
        return Phone.runUntil(app.get(), 15000, done);
    }

    private void assertFetchedAndStarted() {
        assertTrue(until(new Callable<Boolean>() {
            @Override public Boolean call() { return XrayService.isRunning(); }
        }));
        // Fetched configs are stored and selected under this fixed name.
        assertEquals("服务器配置", ProfileStore.selectedName(ctx));
    }

    @Test public void startWithoutProfileAsksPasswordThenFetchesAndStarts() {
        ProxyMode.set(ctx, ProxyMode.GLOBAL);
        app = Phone.open(null);
        Fixtures.tap(app.get(), "启动代理");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("获取服务器配置", shadowOf(d).getTitle().toString());
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(PWD);
        // The positive button submits the password typed into the dialog's first child.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFetchedAndStarted();
    }

    @Test public void fetchLinkFetchesAndStarts() {
        ProxyMode.set(ctx, ProxyMode.GLOBAL);
        // Uri.encode percent-encodes the quote, backslash, space and non-ASCII characters, so the
        // link carries the exact password.
        app = Phone.open("solsavo://fetch?pwd=" + Uri.encode(PWD));
        assertFetchedAndStarted();
    }

    @Test public void wrongPasswordToastsAndCreatesNothing() {
        app = Phone.open("solsavo://fetch?pwd=nope");
        // A rejected password is only seen as a toast, so the test polls for its text.
        assertTrue(until(new Callable<Boolean>() {
            @Override public Boolean call() { return "获取失败：密码错误".equals(ShadowToast.getTextOfLatestToast()); }
        }));
        // A failed fetch leaves the profile store empty.
        assertTrue(ProfileStore.list(ctx).isEmpty());
    }

    @Test public void emptyPasswordToasts() {
        app = Phone.open("solsavo://fetch?pwd=");
        // The toast is checked right after opening, without polling, so an empty password is
        // refused before any request is made.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
    }
}
