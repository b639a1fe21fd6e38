/*
 * Stores and reads the chosen proxy mode under the proxy_mode key of the "solsavo" preferences.
 * Both get and set turn any unknown value into smart, so callers only ever see the three
 * constants. The other helpers map a mode string to its behavior flags or its UI label and
 * description.
 */
package com.solsavo.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户选择的代理模式，存 SharedPreferences。
 *
 *   - smart  智能代理：VPN 只接管用户勾选的应用，默认
 *   - global 全局代理：VPN 接管所有应用，HTTP/HTTPS 走代理
 *   - root   Root 全局代理：不开 VPN，通过 root 写入系统 http_proxy
 */
public final class ProxyMode {
    private static final String KEY = "proxy_mode";
    public static final String SMART = "smart";
    public static final String GLOBAL = "global";
    public static final String ROOT = "root";

    private ProxyMode() {}

    public static String get(Context context) {
        String m = context.getSharedPreferences("solsavo", Context.MODE_PRIVATE)
                .getString(KEY, SMART);
        // A stored value that is not one of the three constants reads back as smart.
        if (!GLOBAL.equals(m) && !ROOT.equals(m) && !SMART.equals(m)) return SMART;
        return m;
    }

    public static void set(Context context, String mode) {
        SharedPreferences sp = context.getSharedPreferences("solsavo", Context.MODE_PRIVATE);
        // null or any other string is saved as smart.
        String v = GLOBAL.equals(mode) || ROOT.equals(mode) ? mode : SMART;
        sp.edit().putString(KEY, v).apply();
    }

    public static boolean isVpnMode(String mode) {
        // smart and global both need the VPN; root does not.
        return SMART.equals(mode) || GLOBAL.equals(mode);
    }

    public static boolean isGlobalMode(Context context) {
        // Reads preferences on every call.
        return GLOBAL.equals(get(context));
    }

    public static boolean isRootMode(String mode) {
        return ROOT.equals(mode);
    }

    public static String label(String mode) {
        // An unknown mode gets the smart label, matching how get treats it.
        if (GLOBAL.equals(mode)) return "全局代理";
        if (ROOT.equals(mode)) return "Root 全局代理";
        return "智能代理";
    }

    public static String description(String mode) {
        if (GLOBAL.equals(mode)) {
            return "VPN 接管所有应用，HTTP/HTTPS 走代理";
        }
        if (ROOT.equals(mode)) {
            return "通过 root 写入系统 http_proxy，不建立 VPN";
        }
        return "VPN 只接管勾选的应用，需要选择应用";
    }
}
