package com.solsavo.android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

/**
 * 本地 HTTP 代理（127.0.0.1），把 CONNECT 与普通 HTTP 请求都经 SOCKS5 转发。
 * 系统 http_proxy / VPN 的 HTTP 代理指向它。
 */
public final class LocalHttpProxy {
    private static final String TAG = "LocalHttpProxy";

    /** 出站 socket 在 connect 之前交给它（VPN 模式下 protect，避免绕回隧道）。 */
    public interface SocketProtector {
        void protect(Socket socket);
    }

    private static volatile int port = 8118;
    private static volatile String socksHost = "127.0.0.1";
    private static volatile int socksPort = 1080;
    private static volatile SocketProtector protector;
    private static ServerSocket server;

    private LocalHttpProxy() {}

    public static int getPort() { return port; }

    public static void setProtector(SocketProtector p) { protector = p; }

    /** 在 127.0.0.1:listenPort 上开始监听；端口被占用返回 false。 */
    public static synchronized boolean start(int listenPort, String socksHost, int socksPort) {
        stop();
        final ServerSocket ss;
        try {
            ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), listenPort));
        } catch (IOException e) {
            Log.w(TAG, "bind " + listenPort + " failed", e);
            return false;
        }
        server = ss;
        port = listenPort;
        LocalHttpProxy.socksHost = socksHost;
        LocalHttpProxy.socksPort = socksPort;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(ss);
            }
        }, "http-proxy");
        t.setDaemon(true);
        t.start();
        LogBuffer.add("[http] 本地反代 127.0.0.1:" + listenPort + " -> SOCKS5 " + socksHost + ":" + socksPort);
        return true;
    }

    public static synchronized void stop() {
        if (server == null) return;
        try { server.close(); } catch (IOException ignored) {}
        server = null;
        protector = null;
    }

    private static void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            final Socket client;
            try {
                client = ss.accept();
            } catch (IOException e) {
                break;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    handle(client);
                }
            }, "http-proxy-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private static void handle(Socket client) {
        Socket upstream = null;
        try {
            client.setSoTimeout(30000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (head == null) { client.close(); return; }
            String[] lines = head.split("\r\n");
            String[] req = lines[0].split(" ");
            if (req.length < 3) { reply(out, "400 Bad Request"); client.close(); return; }
            String method = req[0];
            if ("CONNECT".equalsIgnoreCase(method)) {
                int colon = req[1].lastIndexOf(':');
                String host = colon > 0 ? req[1].substring(0, colon) : req[1];
                int p = colon > 0 ? Integer.parseInt(req[1].substring(colon + 1)) : 443;
                upstream = socksConnect(host, p);
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
            } else {
                URI uri = new URI(req[1]);
                if (uri.getHost() == null || !"http".equalsIgnoreCase(uri.getScheme())) {
                    reply(out, "400 Bad Request");
                    client.close();
                    return;
                }
                int p = uri.getPort() > 0 ? uri.getPort() : 80;
                upstream = socksConnect(uri.getHost(), p);
                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
                // 改成 origin-form，一个连接只走一个请求
                StringBuilder sb = new StringBuilder();
                sb.append(method).append(' ').append(path).append(' ').append(req[2]).append("\r\n");
                for (int i = 1; i < lines.length; i++) {
                    String l = lines[i].toLowerCase();
                    if (l.startsWith("proxy-") || l.startsWith("connection:")) continue;
                    sb.append(lines[i]).append("\r\n");
                }
                sb.append("Connection: close\r\n\r\n");
                upstream.getOutputStream().write(sb.toString().getBytes("ISO-8859-1"));
                upstream.getOutputStream().flush();
            }
            client.setSoTimeout(0);
            relay(client, upstream);
        } catch (Throwable t) {
            Log.w(TAG, "request failed: " + t);
            try { reply(client.getOutputStream(), "502 Bad Gateway"); } catch (Throwable ignored) {}
            closeQuietly(client);
            closeQuietly(upstream);
        }
    }

    /** 读到空行为止的请求头；连接提前关闭返回 null。 */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int state = 0;
        while (state < 4) {
            int b = in.read();
            if (b < 0) return null;
            buf.write(b);
            if (buf.size() > 65536) throw new IOException("请求头过长");
            state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3))
                    ? state + 1 : (b == '\r' ? 1 : 0);
        }
        return buf.toString("ISO-8859-1");
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                .getBytes("ISO-8859-1"));
        out.flush();
    }

    /** SOCKS5 无认证 CONNECT，主机名交给代理解析。 */
    private static Socket socksConnect(String host, int port) throws IOException {
        Socket s = new Socket();
        SocketProtector p = protector;
        if (p != null) p.protect(s);
        try {
            s.connect(new InetSocketAddress(socksHost, socksPort), 10000);
            s.setSoTimeout(15000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            out.write(new byte[]{5, 1, 0});
            out.flush();
            if (in.read() != 5 || in.read() != 0) throw new IOException("SOCKS5 握手失败");
            byte[] name = host.getBytes("UTF-8");
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            req.write(new byte[]{5, 1, 0, 3, (byte) name.length});
            req.write(name);
            req.write(port >> 8);
            req.write(port);
            out.write(req.toByteArray());
            out.flush();
            byte[] headBytes = readFully(in, 4);
            if (headBytes[1] != 0) throw new IOException("SOCKS5 连接失败, rep=" + headBytes[1]);
            int addrLen = headBytes[3] == 1 ? 4 : headBytes[3] == 4 ? 16 : in.read();
            readFully(in, addrLen + 2);
            s.setSoTimeout(0);
            return s;
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("SOCKS5 连接被关闭");
            off += r;
        }
        return b;
    }

    /** 双向转发，任一方向结束就半关对端，两边都结束后关闭。 */
    private static void relay(final Socket a, final Socket b) {
        Thread up = new Thread(new Runnable() {
            @Override
            public void run() {
                pipe(a, b);
            }
        }, "http-proxy-up");
        up.setDaemon(true);
        up.start();
        pipe(b, a);
        try { up.join(); } catch (InterruptedException ignored) {}
        closeQuietly(a);
        closeQuietly(b);
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // 连接被关闭。
        }
        try { to.shutdownOutput(); } catch (IOException ignored) {}
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) {}
    }
}
