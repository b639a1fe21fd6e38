/*
 * Stand-in for the phone (a host, not rebuilt): it does the device's part and no more. It points the
 * app's nativeLibraryDir at stubs/ (where the core's stand-in lies, as the installer would unpack
 * it), launches MainActivity, optionally with a deep link, and for a given time keeps the main
 * looper going, starts the services that the app asked for (one instance per class, destroyed
 * after stopSelf), answers the VPN consent with RESULT_OK, and prints the screen's texts when they
 * change and LogBuffer's new lines.
 *
 * Start: mvn test -Dtest=Phone -Dphone.link=solsavo://start -Dphone.seconds=20
 * Tests use its helpers; its name does not end in Test, so the plain test run leaves it out.
 */
package com.solsavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavo.android.LogBuffer;
import com.solsavo.android.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** Running services, one per class. */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static String lastScreen = "";
    private static long logSeen;
    /** Whether step prints what changed (the start does; tests stay quiet). */
    public static boolean print;

    /** The start: launches the app and runs it for phone.seconds. */
    @Test
    public void start() {
        print = true;
        ActivityController<MainActivity> app = open(System.getProperty("phone.link"));
        long seconds = Long.parseLong(System.getProperty("phone.seconds", "20"));
        run(app.get(), seconds * 1000);
        app.pause().stop().destroy();
        stopAll();
    }

    public static File stubsDir() {
        String dir = System.getProperty("stubs.dir");
        return new File(dir != null ? dir : "stubs").getAbsoluteFile();
    }

    /** Installs the app (nativeLibraryDir -> stubs/) and launches MainActivity, with a deep link if given. */
    public static ActivityController<MainActivity> open(String link) {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = stubsDir().getPath();
        logSeen = LogBuffer.addedCount();
        Intent intent = new Intent(app, MainActivity.class);
        if (link != null && !link.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Keeps the phone going for ms of real time, in steps of 100 ms. */
    public static void run(Activity activity, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step(activity, 100);
    }

    /** Runs until the condition holds or ms passes; returns whether it held. */
    public static boolean runUntil(Activity activity, long ms, java.util.concurrent.Callable<Boolean> done) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (done.call()) return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            step(activity, 100);
        }
        return false;
    }

    /** One step: real and looper time move on, services get their intents, consent is answered. */
    public static void step(Activity activity, long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliverServices();
        if (activity != null) answerVpnConsent(activity);
        shadowOf(Looper.getMainLooper()).idle();
        if (print) printChanges(activity);
    }

    /** Starts and stops services as the system would. */
    public static void deliverServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = serviceClass(intent);
            ServiceController<? extends Service> sc = services.get(cls);
            if (sc == null) {
                sc = Robolectric.buildService(cls, intent).create();
                services.put(cls, sc);
            }
            sc.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.remove(serviceClass(intent));
            if (sc != null) sc.destroy();
        }
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> sc = services.get(cls);
            if (shadowOf(sc.get()).isStoppedBySelf()) {
                services.remove(cls);
                sc.destroy();
            }
        }
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> sc = services.get(cls);
        return sc == null ? null : (T) sc.get();
    }

    /** Destroys every running service and resets the VPN device (the end of a run or a test). */
    public static void stopAll() {
        deliverServices();
        for (ServiceController<? extends Service> sc : services.values()) sc.destroy();
        services.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShadowVpnBuilder.resetDevice();
        ShadowVpnDevice.resetDevice();
    }

    /** The user taps OK on the system's VPN consent. */
    private static void answerVpnConsent(Activity activity) {
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult r = sa.peekNextStartedActivityForResult();
        Intent prepare = android.net.VpnService.prepare(activity);
        if (r != null && prepare != null && prepare.filterEquals(r.intent)) {
            sa.getNextStartedActivityForResult();
            sa.receiveResult(r.intent, Activity.RESULT_OK, null);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts on the screen (and on a dialog in front of it), in tree order. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("[dialog] ");
            if (d instanceof AlertDialog) {
                CharSequence msg = shadowOf((AlertDialog) d).getMessage();
                sb.append(shadowOf((AlertDialog) d).getTitle()).append(" | ").append(msg == null ? "" : msg).append(" | ");
            }
            collect(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t.toString().replace('\n', ' ')).append(" | ");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    private static void printChanges(Activity activity) {
        long added = LogBuffer.addedCount();
        if (added != logSeen) {
            List<String> lines = LogBuffer.snapshot();
            int fresh = (int) Math.min(lines.size(), added - logSeen);
            for (String line : lines.subList(lines.size() - fresh, lines.size())) System.out.println("[log] " + line);
            logSeen = added;
        }
        if (activity == null) return;
        String screen = screenText(activity);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) screen += "[toast] " + toast;
        if (!screen.equals(lastScreen)) {
            System.out.println("[screen] " + screen);
            lastScreen = screen;
        }
    }
}
