package com.solsavo.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 建立 VPN，把系统 HTTP 代理指向本地反代（-> SOCKS5 -> Xray），
 * 并把 TUN 中收到的 DNS 查询中继到上游 DNS。
 * 智能模式只接管选中的应用，全局模式接管除本应用外的所有应用。
 */
public class VpnProxyService extends VpnService {
    private static final String TAG = "VpnProxyService";

    public static final String ACTION_START = "com.solsavo.android.action.VPN_START";
    public static final String ACTION_STOP = "com.solsavo.android.action.VPN_STOP";
    public static final String KEY_APPS = "vpn_apps";
    /** 本次按全局模式建立（智能模式未选应用时），不看存下的模式。 */
    public static final String EXTRA_GLOBAL = "com.solsavo.android.extra.GLOBAL";

    // 分配给虚拟网卡的地址与参数。
    private static final String TUN_ADDRESS = "10.8.0.2";
    /**
     * A /32 prefix gives the interface a single host address with no subnet.
     */
    private static final int TUN_PREFIX = 32;
    private static final int TUN_MTU = 1500;

    // 状态做成 static，界面不依赖服务实例即可读取。
    private static volatile boolean active = false;
    /**
     * Set as soon as startVpn decides the mode, and cleared again by fail and shutdown.
     */
    private static volatile boolean global = false;
    private static volatile String stateText = "未启用";
    private static volatile String lastError = "";
    /**
     * Holds the number of allowed apps in smart mode and -1 in global mode.
     */
    private static volatile int appCount = 0;
    private static volatile String dnsUpstream = "";

    /**
     * Several DNS pool threads may answer at the same time, so writes to tunOut are serialized on
     * this lock to keep each packet whole.
     */
    private final Object writeLock = new Object();

    public static boolean isActive() { return active; }
    public static boolean isGlobalActive() { return global; }
    public static String getStateText() { return stateText; }
    public static String getLastError() { return lastError; }
    public static void clearError() { lastError = ""; }
    public static int getAppCount() { return appCount; }
    public static String getDnsUpstream() { return dnsUpstream; }

    /**
     * Always returns a new, modifiable set, so callers such as startVpn can remove entries without
     * touching the stored value.
     */
    public static Set<String> getSelectedApps(Context context) {
        SharedPreferences sp = context.getSharedPreferences("solsavo", MODE_PRIVATE);
        Set<String> saved = sp.getStringSet(KEY_APPS, null);
        return saved == null ? new HashSet<>() : new HashSet<>(saved);
    }

    public static void setSelectedApps(Context context, Set<String> apps) {
        context.getSharedPreferences("solsavo", MODE_PRIVATE).edit()
                .putStringSet(KEY_APPS, new HashSet<>(apps)).apply();
    }

    /**
     * prepare returns null once this app already holds the user's VPN consent; otherwise it
     * returns the consent intent.
     */
    public static boolean isPrepared(Context context) {
        return VpnService.prepare(context) == null;
    }

    /**
     * If startService throws, the service is not reached, so the status fields are reset here so
     * the UI does not keep showing the VPN as on.
     */
    public static void stopService(Context context) {
        try {
            context.startService(new Intent(context, VpnProxyService.class).setAction(ACTION_STOP));
        } catch (Throwable ignored) {
            active = false;
            stateText = "未启用";
        }
    }

    /**
     * Owned by the running service; shutdown closes these and sets them to null, so the methods
     * that read them must tolerate null.
     */
    private ParcelFileDescriptor tun;
    private FileOutputStream tunOut;
    private Thread readThread;
    private ExecutorService dnsPool;
    private InetAddress dnsServer;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start request, and the global extra then counts as false.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            shutdown("已关闭 VPN");
            stopSelf();
            return START_NOT_STICKY;
        }
        // 已经在运行时忽略重复的启动请求。
        if (active) return START_NOT_STICKY;
        startVpn(intent != null && intent.getBooleanExtra(EXTRA_GLOBAL, false));
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // 用户撤销 VPN 授权后系统回调，收回所有资源。
        Log.i(TAG, "onRevoke");
        shutdown("VPN 授权被系统收回");
        stopSelf();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // Can run after a stop request has already called shutdown; shutdown copes with the fields
        // being null.
        shutdown("VPN 服务销毁");
        super.onDestroy();
    }

    private void startVpn(boolean globalThisRun) {
        try {
            lastError = "";
            // Builder.setHttpProxy below needs API 29, which is why older systems are refused.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                fail("全局代理需要 Android 10 及以上系统");
                return;
            }

            // The extra forces global mode for this run only; otherwise the stored mode decides.
            boolean wantsGlobal = globalThisRun || ProxyMode.isGlobalMode(this);
            global = wantsGlobal;
            if (ProxyMode.isRootMode(ProxyMode.get(this))) {
                fail("当前是 Root 模式，不建立 VPN");
                return;
            }
            Set<String> apps = getSelectedApps(this);
            // Keeps this app out of the allowed list, so its own proxy traffic never enters the
            // tunnel.
            apps.remove(getPackageName());
            if (!wantsGlobal && apps.isEmpty()) {
                fail("智能代理模式下请先选择要代理的应用");
                return;
            }
            // A provisional count that is overwritten once the builder has accepted or rejected
            // each app.
            appCount = apps.size();

            int socksPort = ConfigStore.readSocksPort(this);
            if (!LocalHttpProxy.start(LocalHttpProxy.getPort(), "127.0.0.1", socksPort)) {
                fail("本地反代启动失败（端口占用）");
                return;
            }

            // This server is both advertised to the tunnel and shown in the UI as the upstream, or
            // "-" when none was found.
            dnsServer = pickDnsServer();
            dnsUpstream = dnsServer == null ? "-" : dnsServer.getHostAddress();

            VpnService.Builder builder = new VpnService.Builder();
            builder.setSession("Xray");
            builder.setMtu(TUN_MTU);
            builder.addAddress(TUN_ADDRESS, TUN_PREFIX);
            // The default IPv4 route sends all IPv4 traffic of the captured apps into the tunnel;
            // no IPv6 address or route is added.
            builder.addRoute("0.0.0.0", 0);
            // Apps send their queries to this address through the tunnel, where handlePacket picks
            // them up.
            if (dnsServer != null) builder.addDnsServer(dnsServer.getHostAddress());
            // Blocking mode makes reads in readLoop wait for a packet.
            builder.setBlocking(true);
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", LocalHttpProxy.getPort()));

            if (wantsGlobal) {
                // 全局：所有应用进隧道，只把本应用排除在外。
                try { builder.addDisallowedApplication(getPackageName()); }
                catch (Throwable t) { Log.w(TAG, "排除自身失败", t); }
                appCount = -1;  // 语义上"全部"
            } else {
                // Counts only the packages the builder accepted; for example, three selected apps
                // with one uninstalled gives allowed = 2.
                int allowed = 0;
                for (String pkg : apps) {
                    try {
                        builder.addAllowedApplication(pkg);
                        allowed++;
                    } catch (PackageManager.NameNotFoundException e) {
                        // 目标包已被卸载，跳过，不让一个坏包拖垮整个启动
                        Log.w(TAG, "应用已卸载: " + pkg);
                    } catch (Throwable t) {
                        Log.w(TAG, "加入应用失败: " + pkg + " " + t);
                    }
                }
                if (allowed == 0) {
                    LocalHttpProxy.stop();
                    fail("所选应用都不存在了，请重新选择");
                    return;
                }
                appCount = allowed;
            }

            // establish returns null when consent is missing or the system refuses the interface.
            tun = builder.establish();
            if (tun == null) {
                LocalHttpProxy.stop();
                fail("VPN 建立失败（未授权或被系统拒绝）");
                return;
            }
            Log.i(TAG, "TUN established, global=" + wantsGlobal + ", apps=" + appCount);
            tunOut = new FileOutputStream(tun.getFileDescriptor());
            // Sockets the local proxy opens are protected, so they bypass the tunnel instead of
            // looping back into it.
            LocalHttpProxy.setProtector(new LocalHttpProxy.SocketProtector() {
                @Override public void protect(Socket socket) {
                    try { VpnProxyService.this.protect(socket); } catch (Throwable ignored) {}
                }
            });

            // At most four DNS lookups run at once, and any others wait in the pool's queue.
            dnsPool = Executors.newFixedThreadPool(4);
            // Must be true before the reader thread starts, because readLoop only runs while
            // active holds.
            active = true;
            if (wantsGlobal) {
                stateText = "全局模式 · 所有应用 · 代理 127.0.0.1:" + LocalHttpProxy.getPort();
                LogBuffer.add("[vpn] TUN 已建立（全局模式：所有应用，已排除本应用）");
            } else {
                stateText = "智能模式 · " + appCount + " 个应用 · 代理 127.0.0.1:" + LocalHttpProxy.getPort();
                LogBuffer.add("[vpn] TUN 已建立（智能模式：接管 " + appCount + " 个应用）");
            }
            LogBuffer.add("[vpn] 系统代理 -> 127.0.0.1:" + LocalHttpProxy.getPort() + " -> SOCKS5 127.0.0.1:" + socksPort);
            LogBuffer.add("[vpn] DNS 中继 -> " + dnsUpstream);

            readThread = new Thread(new Runnable() { @Override public void run() { readLoop(); } }, "vpn-tun");
            readThread.setDaemon(true);
            readThread.start();
        } catch (Throwable t) {
            Log.e(TAG, "start vpn failed", t);
            fail("VPN 启动失败: " + (t.getMessage() == null ? t.toString() : t.getMessage()));
        }
    }

    /**
     * Stores the reason both as the error and as the status text; stopSelf leads to onDestroy,
     * where shutdown leaves this text in place because lastError is set.
     */
    private void fail(String reason) {
        Log.w(TAG, "vpn fail: " + reason);
        lastError = reason;
        stateText = reason;
        active = false;
        global = false;
        LogBuffer.add("[vpn] " + reason);
        LocalHttpProxy.stop();
        stopSelf();
    }

    /**
     * Can be called more than once. Clearing active first stops readLoop and hides the read error
     * caused by closing tun, which also unblocks a pending read.
     */
    private void shutdown(String reason) {
        Log.i(TAG, "vpn shutdown: " + reason);
        active = false;
        global = false;
        // stateText 这里别覆盖 lastError —— 如果有就沿着显示，没有才复位"未启用"。
        if (lastError.isEmpty()) stateText = "未启用";
        LocalHttpProxy.stop();
        try { if (tunOut != null) tunOut.close(); } catch (Throwable ignored) {}
        tunOut = null;
        try { if (tun != null) tun.close(); } catch (Throwable ignored) {}
        tun = null;
        // shutdownNow interrupts lookups still in progress, and any late answers are dropped
        // because tunOut is already null.
        if (dnsPool != null) { dnsPool.shutdownNow(); dnsPool = null; }
        LogBuffer.add("[vpn] " + reason);
    }

    /**
     * Returns the first non-loopback IPv4 DNS server of the active network, or else the fallback
     * address.
     */
    private InetAddress pickDnsServer() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network active = cm.getActiveNetwork();
                LinkProperties lp = active == null ? null : cm.getLinkProperties(active);
                if (lp != null) {
                    for (InetAddress addr : lp.getDnsServers()) {
                        if (addr != null && !addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                            return addr;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "读取系统 DNS 失败", t);
        }
        // Parsing an IP literal does no lookup, so null is returned only if even this throws.
        try { return InetAddress.getByName("8.8.8.8"); } catch (Throwable t) { return null; }
    }

    private void readLoop() {
        byte[] buf = new byte[32767];
        FileInputStream in;
        try {
            // 用一个独立流读，避免与写共用导致额外同步
            in = new FileInputStream(tun.getFileDescriptor());
        } catch (Throwable t) {
            LogBuffer.add("[vpn] 读取 TUN 失败: " + t);
            return;
        }
        while (active) {
            int n;
            try {
                n = in.read(buf);
            } catch (Throwable t) {
                if (active) LogBuffer.add("[vpn] TUN 读取中断: " + t.getMessage());
                break;
            }
            // Empty reads are skipped and the loop checks active again.
            if (n <= 0) continue;
            try {
                handlePacket(buf, n);
            } catch (Throwable t) {
                Log.w(TAG, "处理数据包失败", t);
            }
        }
        try { in.close(); } catch (Throwable ignored) {}
    }

    /**
     * Only UDP packets to the DNS port go any further; every other packet read from the tunnel is
     * dropped here.
     */
    private void handlePacket(byte[] packet, int len) {
        int ipHeaderLength = NetPackets.udpHeaderOffset(packet, len);
        if (ipHeaderLength < 0) return;
        int dstPort = NetPackets.dstPort(packet, ipHeaderLength);
        if (dstPort != NetPackets.DNS_PORT) return;
        final byte[] query = NetPackets.udpPayload(packet, len, ipHeaderLength);
        if (query == null) return;
        final int dstIp = NetPackets.dstIp(packet);
        final int srcIp = NetPackets.srcIp(packet);
        final int srcPort = NetPackets.srcPort(packet, ipHeaderLength);
        // Reads the field into a local once, because shutdown may set dnsPool to null on another
        // thread.
        ExecutorService pool = dnsPool;
        if (pool == null || pool.isShutdown()) return;
        try {
            // execute can throw once the pool has been shut down; the query is then dropped.
            pool.execute(new Runnable() {
                @Override public void run() {
                    byte[] answer = forwardDns(query, dstIp, dstPort);
                    if (answer != null) {
                        // Source and destination are swapped, so the reply seems to come from the
                        // server the app queried.
                        writeToTun(NetPackets.buildIpv4Udp(dstIp, dstPort, srcIp, srcPort, answer));
                    }
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Sends one query and waits up to three seconds for one reply; any failure or timeout returns
     * null, and the query goes unanswered.
     */
    private byte[] forwardDns(byte[] query, int upstreamIp, int upstreamPort) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Without protect, the query would be routed back into the tunnel instead of reaching
            // the network.
            protect(socket);
            socket.setSoTimeout(3000);
            // Splits the big-endian int into address bytes; for example, 0xC0A80101 becomes
            // 192.168.1.1.
            InetAddress dst = InetAddress.getByAddress(new byte[]{
                    (byte)(upstreamIp >> 24), (byte)(upstreamIp >> 16),
                    (byte)(upstreamIp >> 8), (byte)upstreamIp
            });
            socket.send(new DatagramPacket(query, query.length, dst, upstreamPort));
            // receive truncates any reply longer than 4096 bytes.
            byte[] buf = new byte[4096];
            DatagramPacket recv = new DatagramPacket(buf, buf.length);
            socket.receive(recv);
            // Copies only the bytes received, so the answer is exactly the length of the response.
            byte[] resp = new byte[recv.getLength()];
            System.arraycopy(recv.getData(), recv.getOffset(), resp, 0, recv.getLength());
            return resp;
        } catch (Throwable t) {
            return null;
        } finally {
            if (socket != null) socket.close();
        }
    }

    private void writeToTun(byte[] packet) {
        // Null packets from buildIpv4Udp are skipped, and write errors after the tunnel closes are
        // ignored.
        if (packet == null) return;
        synchronized (writeLock) {
            try {
                if (tunOut != null) { tunOut.write(packet); tunOut.flush(); }
            } catch (Throwable ignored) {}
        }
    }
}
