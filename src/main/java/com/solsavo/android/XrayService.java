/*
 * Runs a native proxy binary as a child process inside a foreground service and keeps it alive
 * while reporting its state. onStartCommand sets the starting flag, posts the notification and
 * hands off to doStart on a daemon thread. doStart validates the binary, writes the runtime config
 * through ConfigStore and launches it with tryLaunch. On success it takes wake and Wi-Fi locks,
 * then starts the pumpOutput reader, the optional root system proxy and the port watchdog. Static
 * volatile flags shared by these threads are exposed through static getters. Teardown goes through
 * shutdown on a stop or destroy, fail on a launch error, or the tail of pumpOutput when the
 * process exits unexpectedly.
 */
package com.solsavo.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** 前台服务：管理 xray 子进程、常驻通知、唤醒锁与网络保活。 */
public class XrayService extends Service {

    public static final String ACTION_START = "com.solsavo.android.action.START";
    public static final String ACTION_STOP = "com.solsavo.android.action.STOP";

    private static final String TAG = "XrayService";
    private static final String BIN_NAME = "libxray.so";
    private static final String CHANNEL_ID = "xray";
    private static final int NOTIFICATION_ID = 1001;
    /** 子进程启动后用于探测其是否立即退出的等待时长。 */
    private static final long PROBE_MS = 2500;

    /**
     * Static so other classes can read them through the getters without binding. starting runs
     * from onStartCommand until the launch ends; running is true only after the child survives the
     * probe window.
     */
    private static volatile boolean running;
    private static volatile boolean starting;
    private static volatile boolean proxyReady;
    /**
     * Replaced in doStart by the address read back from the written config; probe, the
     * notification text and log lines all read it.
     */
    private static volatile String endpoint = "127.0.0.1:1080";
    private static volatile String statusText = "已停止";
    private static volatile String lastError = "";
    /**
     * Holds the full output of a child that exited within the probe window.
     */
    private volatile String lastLaunchOutput = "";

    /**
     * Volatile because the launch thread sets it while shutdown and pumpOutput read it from other
     * threads.
     */
    private volatile Process process;
    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private Thread watchdogThread;
    private Thread readerThread;
    /**
     * Makes shutdown's flag reset and its take-and-clear of process happen as one step when stops
     * overlap, and doStart's check of starting and its adoption of the child another, so a stop
     * can't fall between them.
     */
    private final Object lock = new Object();

    public static boolean isRunning() { return running; }

    public static boolean isStarting() { return starting; }

    public static boolean isProxyReady() { return proxyReady; }

    public static String getEndpoint() { return endpoint; }

    public static String getStatusText() { return statusText; }

    public static String getLastError() { return lastError; }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates the service after START_STICKY, so it is
        // treated as a start request.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            LogBuffer.add("[app] 收到停止指令");
            shutdown("已手动停止");
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeat start while launching or running is ignored, so only one child process is ever
        // launched by this path. It keeps START_STICKY, since the latest start's answer counts.
        if (running || starting) {
            return START_STICKY;
        }
        // The flags are set before the launch thread exists. A second start is then rejected at
        // once, and a stop during launch can clear starting, which doStart checks after tryLaunch.
        starting = true;
        statusText = "正在启动…";
        lastError = "";
        proxyReady = false;
        startForeground(NOTIFICATION_ID, buildNotification("正在启动…"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                doStart();
            }
        }, "xray-launch");
        t.setDaemon(true);
        t.start();
        // START_STICKY asks the system to recreate the service if it is killed; the redelivery
        // comes back through the null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 用户划掉任务时仅记录日志，代理继续运行。
        LogBuffer.add("[app] 任务被移除，代理继续运行");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        shutdown("服务已销毁");
        super.onDestroy();
    }

    /**
     * Runs on the xray-launch thread. Every early exit goes through fail, and the Throwable catch
     * sends unexpected errors there too, so starting never stays true after a failed launch.
     */
    private void doStart() {
        try {
            SharedPreferences prefs = getSharedPreferences("solsavo", MODE_PRIVATE);
            boolean allowLan = prefs.getBoolean("allow_lan", false);

            // 可执行文件位于 nativeLibraryDir。
            File nativeDir = new File(getApplicationInfo().nativeLibraryDir);
            File binary = new File(nativeDir, BIN_NAME);
            if (!binary.isFile()) {
                fail("未找到可执行文件 " + binary + "\n当前设备可能不是 arm64-v8a 架构");
                return;
            }
            // setExecutable is tried only when canExecute is false; the false second argument
            // grants execute permission to all users, not just the owner.
            if (!binary.canExecute() && !binary.setExecutable(true, false)) {
                fail("可执行文件没有执行权限: " + binary);
                return;
            }
            LogBuffer.add("[app] 二进制: " + binary.getAbsolutePath());

            LogBuffer.add("[app] 正在准备配置文件与 geo 数据…");
            File workDir = ConfigStore.runDir(this);
            if (!workDir.isDirectory() && !workDir.mkdirs()) {
                fail("无法创建运行目录 " + workDir);
                return;
            }
            File runConfig = new File(workDir, "config.json");
            // The config is written with the LAN flag from preferences, and the endpoint is then
            // parsed back from that same file, so probing targets the port actually written.
            ConfigStore.buildRuntimeConfig(this, allowLan, runConfig);
            endpoint = ConfigStore.readEndpoint(runConfig);
            LogBuffer.add("[app] 运行时配置: " + runConfig.getAbsolutePath());
            LogBuffer.add("[app] 监听地址: " + endpoint);

            Process launched = tryLaunch(binary, workDir, runConfig);
            if (launched == null) {
                fail(lastError.isEmpty() ? "xray 启动失败" : lastError);
                return;
            }
            // starting is false here only if shutdown ran during the launch, from a stop action or
            // onDestroy; the new child is killed instead of being adopted.
            synchronized (lock) {
                if (!starting) {
                    killQuietly(launched);
                    LogBuffer.add("[app] 启动过程中收到停止请求，已终止");
                    return;
                }
                // process must be assigned before the reader thread starts, because pumpOutput
                // snapshots this field and returns at once if it is null.
                process = launched;
                acquireLocks();
                // running must be true before startWatchdog, since the watchdog loop ends as soon
                // as running is false.
                running = true;
                starting = false;
            }
            proxyReady = false;
            statusText = "运行中 · 等待代理端口…";
            LogBuffer.add("[app] xray 已启动，正向代理 " + endpoint);
            updateNotification("运行中 · " + endpoint);
            readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    pumpOutput();
                }
            }, "xray-log");
            readerThread.setDaemon(true);
            readerThread.start();
            if (ProxyMode.isRootMode(ProxyMode.get(this))) {
                applyRootProxy();
            }
            startWatchdog();
        } catch (Throwable t) {
            Log.e(TAG, "start failed", t);
            fail("启动失败: " + (t.getMessage() == null ? t.toString() : t.getMessage()));
        }
    }

    /**
     * 直接 exec 二进制。
     * 在限定时间内观察是否立即退出：存活返回进程，否则返回 null 并记录输出。
     */
    private Process tryLaunch(File binary, File workDir, File runConfig) {
        java.lang.Process child = null;
        try {
            ProcessBuilder pb =
                    new ProcessBuilder(binary.getAbsolutePath(), "run", "-config", runConfig.getAbsolutePath());
            pb.directory(workDir);
            // Merging stderr into stdout lets drain and pumpOutput read a single stream that holds
            // the binary's error messages as well.
            pb.redirectErrorStream(true);
            try {
                pb.environment().put("HOME", getFilesDir().getAbsolutePath());
                pb.environment().put("TMPDIR", getCacheDir().getAbsolutePath());
                pb.environment().put("PATH", "/system/bin");
            } catch (Throwable ignored) {
                // 环境变量非关键，忽略。
            }
            Log.i(TAG, "exec: " + pb.command() + " (cwd=" + workDir + ")");
            LogBuffer.add("[app] 执行: " + join(pb.command()) + "  工作目录=" + workDir.getAbsolutePath());
            child = pb.start();
            // waitFor returns false if the child is still alive after PROBE_MS. For example, a
            // binary that rejects its config and exits after 300 ms makes waitFor return true, so
            // its output is drained and null is returned.
            if (!child.waitFor(PROBE_MS, TimeUnit.MILLISECONDS)) {
                // 仍存活：成功。
                return child;
            }
            // The child has exited here, so its output stream reaches end of file and drain does
            // not block.
            String out = drain(child);
            if (!out.isEmpty()) {
                LogBuffer.add("[xray] " + out.replace("\n", "\n[xray] "));
            }
            lastError = "进程在启动后立即退出: " + firstLine(out);
            lastLaunchOutput = out;
            return null;
        } catch (Throwable t) {
            Log.e(TAG, "launch failed", t);
            lastError = "启动异常: " + (t.getMessage() == null ? t.toString() : t.getMessage());
            LogBuffer.add("[app] " + lastError);
            // child is still null if pb.start threw, and killQuietly ignores null.
            killQuietly(child);
            return null;
        }
    }

    /**
     * Returns the first line of the trimmed text, e.g. "  bad config\nmore" gives "bad config";
     * blank or null input gives a placeholder. After trim a newline can't be at index 0, so idx >
     * 0 covers every found newline.
     */
    private static String firstLine(String text) {
        if (text == null || text.trim().isEmpty()) {
            return "(无输出)";
        }
        String t = text.trim();
        int idx = t.indexOf('\n');
        return idx > 0 ? t.substring(0, idx) : t;
    }

    /**
     * Joins the command with single spaces for the log line only; arguments containing spaces are
     * not quoted.
     */
    private static String join(List<String> elements) {
        StringBuilder sb = new StringBuilder();
        for (String e : elements) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(e);
        }
        return sb.toString();
    }

    /** 读取进程已产生的输出。 */
    private static String drain(java.lang.Process p) {
        // Reads until end of stream or until more than 64 KiB have been collected. The size check
        // comes after the write, so the result can exceed 65536 bytes by up to one 4096-byte
        // chunk. Bytes are decoded with the platform default charset.
        if (p == null) {
            return "";
        }
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > 64 * 1024) {
                    break;
                }
            }
        } catch (Throwable ignored) {
            // 输出读取中断无妨。
        }
        try {
            in.close();
        } catch (Throwable ignored) {
            // 关闭失败忽略。
        }
        return new String(out.toByteArray());
    }

    /** 持续把 xray 的合并输出流转发到日志缓冲，并在退出时做善后。 */
    private void pumpOutput() {
        // Local copy, because shutdown may set the field to null while this loop is still reading.
        java.lang.Process p = process;
        if (p == null) {
            return;
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String line;
            // readLine returns null once the child's output is closed, either at a normal exit or
            // after shutdown destroys the process.
            while ((line = r.readLine()) != null) {
                LogBuffer.add("[xray] " + line);
            }
        } catch (Throwable t) {
            LogBuffer.add("[app] 日志读取结束: " + t.getMessage());
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Throwable ignored) {
                    // 关闭失败忽略。
                }
            }
        }
        int code = -1;
        try {
            // Collects the exit code after the stream closes; -1 remains if this thread is
            // interrupted.
            code = p.waitFor();
        } catch (InterruptedException ignored) {
            // 被中断时保留默认退出码。
        }
        LogBuffer.add("[app] xray 进程已退出，code=" + code);
        // running is still true only when the process died without a stop request. shutdown clears
        // running first, so a requested stop skips this block and its second round of teardown.
        if (running) {
            running = false;
            proxyReady = false;
            statusText = "已退出 (code " + code + ")";
            lastError = "进程退出 code " + code;
            if (VpnProxyService.isActive()) {
                VpnProxyService.stopService(this);
            }
            cleanupRootProxy();
            releaseLocks();
            updateNotification("已退出 · code " + code);
            stopForegroundCompat();
            stopSelf();
        }
    }

    /** 轮询代理端口是否就绪。 */
    private void startWatchdog() {
        // Polls every 1500 ms while running, with up to 800 ms more per connect attempt.
        // proxyReady only goes from false to true here; the watchdog never sets it back to false.
        watchdogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    if (probe()) {
                        if (!proxyReady) {
                            proxyReady = true;
                            statusText = "运行中 · SOCKS5 就绪";
                            LogBuffer.add("[app] 代理端口已在 " + endpoint + " 监听，SOCKS5 正向代理可用");
                            updateNotification("运行中 · " + endpoint);
                        }
                    } else if (!proxyReady) {
                        statusText = "运行中 · 等待代理端口…";
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "xray-watchdog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
    }

    /** 探测代理端口是否已在听。 */
    private boolean probe() {
        // Always connects to loopback on the endpoint's port, ignoring the host part. A refused or
        // timed-out connect counts as not ready, and so does an unparseable port.
        int port = portOf(endpoint);
        if (port <= 0) {
            return false;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress("127.0.0.1", port), 800);
        } catch (Throwable t) {
            try { s.close(); } catch (Throwable ignored) { }
            return false;
        }
        try { s.close(); } catch (Throwable ignored) { }
        return true;
    }

    /** Root 模式：启动本地 HTTP 反代，再把系统全局代理写向它。 */
    private void applyRootProxy() {
        // The local HTTP proxy on 8118 forwards to the SOCKS port from ConfigStore. If writing the
        // system proxy fails, the local proxy is stopped again, and rootProxyApplied stays false
        // so cleanup has nothing to undo.
        String httpEp = "127.0.0.1:8118";
        if (!LocalHttpProxy.start(8118, "127.0.0.1", ConfigStore.readSocksPort(this))) {
            LogBuffer.add("[root] 本地反代启动失败（端口被占用）");
            return;
        }
        if (RootProxy.enable(httpEp)) {
            rootProxyApplied = true;
            // A stop while su ran found nothing to undo yet: undo it here.
            if (!running) {
                cleanupRootProxy();
                return;
            }
            statusText = "运行中 · 系统全局代理已启用";
            LogBuffer.add("[root] 已写入系统全局代理 " + httpEp);
            updateNotification("运行中 · " + httpEp);
        } else {
            LogBuffer.add("[root] 设置系统代理失败: " + RootProxy.lastError);
            LocalHttpProxy.stop();
        }
    }

    /**
     * Written by the launch thread and read by whichever thread runs cleanup, hence volatile.
     */
    private volatile boolean rootProxyApplied = false;

    private void cleanupRootProxy() {
        if (!rootProxyApplied) {
            return;
        }
        // Cleared before the cleanup thread starts, so later calls from shutdown, onDestroy or
        // pumpOutput return early and the system proxy is disabled only once.
        rootProxyApplied = false;
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (RootProxy.disable()) {
                    LogBuffer.add("[root] 已清除系统全局代理");
                } else {
                    LogBuffer.add("[root] 清除系统代理失败: " + RootProxy.lastError);
                }
                LocalHttpProxy.stop();
            }
        }, "root-cleanup");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Resets the same flags shutdown does but does not kill a process, since every caller runs
     * before process is assigned.
     */
    private void fail(String msg) {
        running = false;
        starting = false;
        proxyReady = false;
        lastError = msg;
        statusText = "启动失败";
        LogBuffer.add("[app] " + msg);
        cleanupRootProxy();
        updateNotification("启动失败");
        stopForegroundCompat();
        stopSelf();
    }

    /** 终止子进程并释放所有后台资源。 */
    private void shutdown(String reason) {
        synchronized (lock) {
            // The status is replaced only if something was active, so a stop after a failed launch
            // keeps the failure status for the UI.
            boolean wasActive = running || starting;
            running = false;
            starting = false;
            proxyReady = false;
            if (wasActive) {
                statusText = reason;
            }
            releaseLocks();
            java.lang.Process p = process;
            process = null;
            killQuietly(p);
        }
        // The VPN service stop and root cleanup run outside the lock, and both run on every call,
        // even when nothing was active.
        if (VpnProxyService.isActive()) {
            VpnProxyService.stopService(this);
        }
        cleanupRootProxy();
        LogBuffer.add("[app] " + reason);
    }

    /**
     * Asks the process to exit, then a daemon thread waits up to 2 seconds and escalates to
     * destroyForcibly, so the caller never blocks on a stuck child.
     */
    private static void killQuietly(final java.lang.Process p) {
        if (p == null) {
            return;
        }
        try {
            p.destroy();
        } catch (Throwable ignored) {
            // 已退出或无权限时忽略。
        }
        Thread killer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!p.waitFor(2, TimeUnit.SECONDS)) {
                        p.destroyForcibly();
                    }
                } catch (Throwable ignored) {
                    // 等待被中断，放弃强杀。
                }
            }
        });
        killer.setDaemon(true);
        killer.start();
    }

    /**
     * Both locks are non-reference-counted and acquired without a timeout: they stay held until
     * releaseLocks, and one release frees them. A failure is only logged and does not stop the
     * proxy.
     */
    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "solsavo:proxy");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Throwable t) {
            Log.w(TAG, "wakelock failed", t);
        }
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "solsavo:wifi");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Throwable t) {
            Log.w(TAG, "wifilock failed", t);
        }
    }

    /**
     * Nulling the fields makes a second call from shutdown or pumpOutput a no-op.
     */
    private void releaseLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable ignored) {
            // 释放失败忽略。
        }
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Throwable ignored) {
            // 释放失败忽略。
        }
        wakeLock = null;
        wifiLock = null;
    }

    /**
     * Called from onCreate so the channel exists before startForeground posts to it; low
     * importance keeps the ongoing notification silent.
     */
    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopPi = PendingIntent.getService(this, 1,
                new Intent(this, XrayService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text + " · " + endpoint)
                .setContentIntent(contentPi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_launcher, "停止代理", stopPi)
                .build();
    }

    /**
     * Reposting under NOTIFICATION_ID replaces the foreground notification in place;
     * setOnlyAlertOnce keeps the update from alerting again.
     */
    private void updateNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        try {
            nm.notify(NOTIFICATION_ID, buildNotification(text));
        } catch (Throwable ignored) {
            // 通知更新失败不影响主流程。
        }
    }

    private void stopForegroundCompat() {
        try {
            // true also removes the notification, so the final status text set just before this
            // call disappears with it.
            stopForeground(true);
        } catch (Throwable ignored) {
            // 停止前台失败忽略。
        }
    }

    private static int portOf(String endpoint) {
        if (endpoint == null) {
            return -1;
        }
        int idx = endpoint.lastIndexOf(':');
        if (idx < 0 || idx == endpoint.length() - 1) {
            return -1;
        }
        try {
            return Integer.parseInt(endpoint.substring(idx + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
