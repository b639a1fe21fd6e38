package com.solsavo.android;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/** ConfigFetcher's reading of failed answers. Plain JUnit, so an in-JVM HTTPS server works. */
public class ConfigFetcherRulesTest {
    /**
     * volatile because the test thread writes these fields and the server's handler thread reads
     * them.
     */
    private static volatile int status;
    private static volatile String body;

    /**
     * The assertions rely on the callback having run by the time ConfigFetcher.fetch returns;
     * otherwise got[1] stays null and the message check fails.
     */
    private static String fetch(int code, String answer) {
        status = code;
        body = answer;
        final String[] got = new String[2];
        ConfigFetcher.fetch("x", new ConfigFetcher.Callback() {
            @Override public void onDone(String json, String error) {
                got[0] = json;
                got[1] = error;
            }
        });
        // Every answer served here is a failure, so no JSON may come back.
        assertNull(got[0]);
        return got[1];
    }

    @Test public void failedAnswersGiveTheirMessages() throws Exception {
        // Robolectric's Conscrypt, once an earlier test installed it, breaks SunJSSE's server side
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        // Backlog 0 lets the JDK pick its default queue length.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        try {
            // Opens the PKCS12 keystore named by api.keystore with the password changeit, for both
            // the store and its key.
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(System.getProperty("api.keystore")), pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null trust managers and null random make the JDK use its defaults; only the server's
            // key is set.
            tls.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", new HttpHandler() {
                @Override public void handle(HttpExchange ex) throws IOException {
                    ex.getRequestBody().readAllBytes();
                    // one request a connection: the JDK's TLS server may stall on a reused one
                    ex.getResponseHeaders().set("Connection", "close");
                    byte[] out = body.getBytes(StandardCharsets.UTF_8);
                    // A length of -1 sends the 502 with no body, and any other length is sent as a
                    // fixed Content-Length.
                    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
                    ex.getResponseBody().write(out);
                    ex.close();
                }
            });
            server.start();
            assertEquals("已过期", fetch(200, "{\"ok\":false,\"error\":\"已过期\"}"));
            // ok false with no error field falls back to the generic message.
            assertEquals("验证失败", fetch(200, "{\"ok\":false}"));
            // A config made only of whitespace counts as no config.
            assertEquals("服务器未返回配置", fetch(200, "{\"ok\":true,\"config\":\" \\n \"}"));
            // A non-200 status is reported with its number, even with an empty body.
            assertEquals("服务器返回 502", fetch(502, ""));
        } finally {
            server.stop(0);
            // Conscrypt goes back to position 1, first in order, and only if it was installed
            // before.
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
    }
}
