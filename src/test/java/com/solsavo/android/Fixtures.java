package com.solsavo.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Shared pieces of the tests: core configs, a loopback web server, requests through proxies, views by text. */
final class Fixtures {
    static final String PAGE = "hello from loopback";

    private Fixtures() {}

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A core config: socks inbound on 127.0.0.1:socksPort, direct (freedom) outbound. */
    static String coreConfig(int socksPort) {
        return "{\n  \"log\": { \"loglevel\": \"warning\" },\n"
                + "  \"inbounds\": [ { \"tag\": \"socks-in\", \"listen\": \"127.0.0.1\", \"port\": " + socksPort + ","
                + " \"protocol\": \"socks\", \"settings\": { \"auth\": \"noauth\" } } ],\n"
                + "  \"outbounds\": [ { \"tag\": \"direct\", \"protocol\": \"freedom\" } ]\n}\n";
    }

    /** Creates a profile and selects it, as the config list does. */
    static ProfileStore.Profile select(Context ctx, String name, String json) throws IOException {
        ProfileStore.Profile p = ProfileStore.create(ctx, name, json);
        ProfileStore.setSelectedId(ctx, p.id);
        return p;
    }

    /** A web server on loopback that answers PAGE to every request; stop it after the test. */
    static HttpServer webServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        return server;
    }

    /** Plain GET to a loopback host:port through a SOCKS5 proxy; returns the whole response. */
    static String getViaSocks(int socksPort, int webPort) throws IOException {
        Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)));
        s.connect(new InetSocketAddress("127.0.0.1", webPort), 5000);
        return exchange(s, "GET / HTTP/1.1\r\nHost: 127.0.0.1:" + webPort + "\r\nConnection: close\r\n\r\n");
    }

    /** Absolute-form GET through an HTTP proxy on 127.0.0.1:proxyPort. */
    static String getViaHttpProxy(int proxyPort, int webPort) throws IOException {
        Socket s = new Socket("127.0.0.1", proxyPort);
        String url = "http://127.0.0.1:" + webPort + "/page?q=1";
        return exchange(s, "GET " + url + " HTTP/1.1\r\nHost: 127.0.0.1:" + webPort
                + "\r\nProxy-Connection: keep-alive\r\n\r\n");
    }

    /** CONNECT through an HTTP proxy, then a GET over the tunnel; returns both responses. */
    static String connectViaHttpProxy(int proxyPort, int webPort) throws IOException {
        Socket s = new Socket("127.0.0.1", proxyPort);
        s.setSoTimeout(10000);
        OutputStream out = s.getOutputStream();
        out.write(("CONNECT 127.0.0.1:" + webPort + " HTTP/1.1\r\nHost: 127.0.0.1:" + webPort + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) break;
            head.append((char) b);
        }
        return head + exchange(s, "GET / HTTP/1.1\r\nHost: 127.0.0.1:" + webPort + "\r\nConnection: close\r\n\r\n");
    }

    private static String exchange(Socket s, String request) throws IOException {
        try {
            s.setSoTimeout(10000);
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        } finally {
            s.close();
        }
    }

    /** Whether something listens on 127.0.0.1:port. */
    static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The first visible view whose text is exactly text (or starts with it, for prefix). */
    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view with that text, or the row that holds it. */
    static void tap(Activity activity, String text) {
        View v = find(activity, text);
        if (v == null) throw new AssertionError("no view with text " + text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
}
