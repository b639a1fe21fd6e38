/*
 * Builds and inspects the JSON config for a proxy core run from the app's files directory.
 * buildRuntimeConfig takes the selected profile's JSON from ProfileStore, optionally rewrites
 * loopback listen addresses, and writes the result to a file. readEndpoint and readSocksPort later
 * read that written file back. The inspection helpers scan the raw text with regexes rather than
 * parsing it, so they find the first matching key after the "inbounds" or "outbounds" marker,
 * whatever object that key belongs to. Only validate parses the text fully, after removing
 * comments.
 */
package com.solsavo.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ConfigStore {
    /**
     * Captures only unsigned decimal digits, so a port written as a quoted string or with a minus
     * sign is not matched.
     */
    private static final Pattern PORT = Pattern.compile("\"port\"\\s*:\\s*(\\d+)");
    private static final Pattern LISTEN = Pattern.compile("\"listen\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PROTOCOL_OUT = Pattern.compile("\"protocol\"\\s*:\\s*\"(vless|vmess|trojan|shadowsocks)\"");

    private ConfigStore() {
    }

    /** 运行目录：运行时配置写在这里，与旧版 files/config.json 分开。 */
    public static File runDir(Context context) {
        return new File(context.getFilesDir(), "xray");
    }

    /** 把选中的配置按局域网开关改写后写入 outFile；没有选中配置时抛 IOException。 */
    public static void buildRuntimeConfig(Context context, boolean allowLan, File outFile) throws IOException {
        String json = ProfileStore.selectedJson(context);
        if (json == null) throw new IOException("未选择配置，请先导入或获取配置");
        ProfileStore.writeText(outFile, rewrite(json, runDir(context), allowLan));
    }

    /** 从写好的运行时配置读出监听地址。 */
    public static String readEndpoint(File runConfig) throws IOException {
        return endpoint(ProfileStore.readText(runConfig));
    }

    /** 运行时配置里的 SOCKS 端口；文件读不到时为默认 1080。 */
    public static int readSocksPort(Context context) {
        String text = null;
        try {
            text = ProfileStore.readText(new File(runDir(context), "config.json"));
        } catch (IOException ignored) {
            // 还没写过运行时配置。
        }
        return port(text);
    }

    public static String rewrite(String config, File inboundAssetsDir, boolean allowLan) {
        // When allowLan is false the config comes back unchanged. Otherwise only the four exact
        // spellings below are rewritten, with zero or one space after the colon, and other spacing
        // such as two spaces is left as it is.
        if (!allowLan) return config;
        return config.replace("\"listen\": \"127.0.0.1\"", "\"listen\": \"0.0.0.0\"")
                .replace("\"listen\":\"127.0.0.1\"", "\"listen\":\"0.0.0.0\"")
                // 有些模板可能填成 localhost，同样替成 0.0.0.0 以示监听全网卡
                .replace("\"listen\": \"localhost\"", "\"listen\": \"0.0.0.0\"")
                .replace("\"listen\":\"localhost\"", "\"listen\":\"0.0.0.0\"");
    }

    public static int port(String config) {
        if (config == null) return 1080;
        String inbound = config;
        // Scanning from the first "inbounds" key stops an outbound port that appears earlier from
        // being taken. Without that key, the whole text is scanned.
        int index = config.indexOf("\"inbounds\"");
        if (index >= 0) inbound = config.substring(index);
        Matcher matcher = PORT.matcher(inbound);
        if (!matcher.find()) return 1080;
        try {
            // Digits too long for an int, such as 99999999999, make this throw and fall back to
            // 1080.
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return 1080;
        }
    }

    public static String endpoint(String config) {
        int port = port(config);
        String host = "127.0.0.1";
        if (config != null) {
            int inboundIndex = config.indexOf("\"inbounds\"");
            String inbound = inboundIndex >= 0 ? config.substring(inboundIndex) : config;
            Matcher m = LISTEN.matcher(inbound);
            if (m.find() && !m.group(1).isEmpty()) host = m.group(1);
        }
        return host + ":" + port;
    }

    public static String summary(String config) {
        if (config == null || config.trim().isEmpty()) return "（空配置）";
        int start = config.indexOf("\"outbounds\"");
        String outbound = start >= 0 ? config.substring(start) : config;
        Matcher protoMatcher = PROTOCOL_OUT.matcher(outbound);
        // Only the four listed protocols are recognised; any other leaves the protocol prefix out
        // of the summary.
        String protocol = protoMatcher.find() ? protoMatcher.group(1).toUpperCase() : "";
        String addr = "";
        String addrPort = "";
        // Both address and server port are searched after the first "address" key, so protocol
        // "vless", address "host", then port 443, with inbound port 10808, gives "VLESS · host:443
        // · 本地 :10808".
        int addrIndex = outbound.indexOf("\"address\"");
        if (addrIndex >= 0) {
            String tail = outbound.substring(addrIndex);
            Matcher am = Pattern.compile("\"address\"\\s*:\\s*\"([^\"]+)\"").matcher(tail);
            if (am.find()) addr = am.group(1);
            Matcher pm = PORT.matcher(tail);
            if (pm.find()) addrPort = pm.group(1);
        }
        int localPort = port(config);
        StringBuilder out = new StringBuilder();
        if (!protocol.isEmpty()) out.append(protocol).append(" · ");
        out.append(addr.isEmpty() ? "未填写服务器" : addr);
        if (!addrPort.isEmpty()) out.append(':').append(addrPort);
        out.append(" · 本地 :").append(localPort);
        return out.toString();
    }

    public static String validate(String config) {
        try {
            // Returns null when the cleaned text parses as a JSON object, else the parser's
            // message.
            new JSONObject(stripComments(config));
            return null;
        } catch (Throwable t) {
            return t.getMessage() == null ? t.toString() : t.getMessage();
        }
    }

    private static String stripComments(String text) {
        // Block comments are removed across lines, but a // comment is removed only when it begins
        // its line, so comments trailing a value stay in the text.
        return text.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)^\\s*//.*$", "");
    }
}
