/*
 * Sets and clears the system-wide http_proxy setting through su shell commands, without a VPN.
 * isAvailable, enable, disable and query all run through execSu. execSu tries each su path in
 * order and returns the command's combined output, or null. enable and disable never trust a
 * command's result; they read the setting back with query. Failure reasons go into the shared
 * static lastError, which is overwritten only on failure, so it may hold an older message after a
 * success.
 */
package com.solsavo.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * 通过 root 的 {@code su} 执行 settings put global http_proxy，
 * 实现无 VPN 的系统级代理。
 *
 * 注意：系统 http_proxy 只对遵从它的 HTTP 客户端生效。
 */
public final class RootProxy {
    private static final String TAG = "RootProxy";

    /** 最近一次失败原因，UI 可拉来显示。 */
    public static volatile String lastError = "";

    /** 常见 su 位置，按顺序尝试。 */
    private static final String[] SU_PATHS = {
            "su", "/system/bin/su", "/system/xbin/su", "/sbin/su"
    };

    private RootProxy() {}

    /** 当前设备是否可执行 su -c（用 `id` 验证 uid=0）。不行时写明 lastError 便于诊断。 */
    public static boolean isAvailable() {
        String out = execSu("id", 15000);
        // uid=0 in the output of id means the shell runs as root.
        boolean ok = out != null && out.contains("uid=0");
        if (!ok) {
            // Output from su that lacks uid=0, such as a denial message, becomes lastError as it
            // is.
            lastError = out != null && !out.trim().isEmpty()
                    ? out.trim() : "未获取到 root 权限";
        }
        return ok;
    }

    /** 写入 http_proxy；返回是否已真正生效（会回读校验）。 */
    public static boolean enable(String hostPort) {
        // The exit status is ignored. Only null, from a timeout or no usable su, fails here;
        // success is decided by reading the value back.
        String out = execSu("settings put global http_proxy " + hostPort, 10000);
        if (out == null) {
            lastError = "执行 settings 命令超时";
            return false;
        }
        String after = query();
        boolean ok = after != null && after.trim().equals(hostPort);
        if (!ok) {
            lastError = after == null
                    ? "无法读取系统代理"
                    : "系统代理为 " + after.trim();
        }
        return ok;
    }

    /** 清空代理并回读校验。 */
    public static boolean disable() {
        // Both commands run regardless of each other's result, and any of the leftover values
        // checked below counts as cleared.
        execSu("settings put global http_proxy :0", 10000);
        execSu("settings delete global http_proxy", 10000);
        // 主动校验：剩 ":0" / null / 空都算清干净
        String after = query();
        // A null read-back, meaning su itself failed, counts as not cleared.
        boolean ok = after != null && (after.trim().isEmpty()
                || after.trim().equals(":0") || after.trim().equals("null"));
        if (!ok) lastError = after == null ? "无法读取系统代理" : "系统代理未清除: " + after.trim();

        return ok;
    }

    /** 查询当前 http_proxy，返回去掉首尾空白的字符串；执行失败返回 null。 */
    public static String query() {
        String out = execSu("settings get global http_proxy", 8000);
        // Trims the output; the trailing newline added by execSu is removed here.
        return out == null ? null : out.trim();
    }

    /** 用 su -c 执行一条命令，返回 stdout+stderr 合并输出；失败 null。 */
    private static String execSu(String command, long timeoutMs) {
        // The first path that starts a process is the only one used; its output is returned even
        // if the command failed.
        for (String su : SU_PATHS) {
            try {
                Process p = new ProcessBuilder(su, "-c", command)
                        .redirectErrorStream(true)
                        .start();
                // Output is read only after the process exits.
                boolean finished = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
                if (!finished) {
                    try { p.destroyForcibly(); } catch (Throwable ignore) {}
                    Log.w(TAG, "su timeout: " + command);
                    // A timeout returns null at once, without trying the remaining paths.
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
                r.close();
                String result = sb.toString();
                Log.i(TAG, "su -c " + command + " -> " + result.trim());
                return result;
            } catch (Throwable e) {
                // Only an exception, such as a missing binary, moves on to the next path.
                Log.w(TAG, "su (" + su + ") 失败: " + e);
            }
        }
        // Reached only when every path threw while starting or running.
        lastError = "设备上没有可用的 su";
        return null;
    }
}
