/*
 * Posts a password as JSON to a fixed endpoint and hands either the returned config string or an
 * error message to a callback. It also keeps the last config and password in private shared
 * preferences. fetch blocks and runs the callback on the calling thread, so callers run it off the
 * main thread and switch threads themselves. The cache methods are independent of fetch, and
 * callers decide whether to store a fetched config or password.
 */
package com.solsavo.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads a full xray-core config.json from the config API.
 *
 * Flow: POST { password } to the API, expect { ok:true, config:"..." }.
 * The config JSON and password can be cached locally in shared preferences.
 */
public final class ConfigFetcher {
    private ConfigFetcher() {}

    /**
     * Fixed endpoint with no runtime override.
     */
    public static final String API = "https://config-api.example/api/config.json";
    private static final String PREFS = "solsavo_cfg";
    private static final String KEY_JSON = "cached_json";
    private static final String KEY_PWD = "saved_password";

    public interface Callback {
        void onDone(String configJson, String error);
    }

    /**
     * True only when a non-blank config is stored, because cached maps blank values to null.
     */
    public static boolean hasConfig(Context ctx) {
        return cached(ctx) != null;
    }

    public static String cached(Context ctx) {
        String s = prefs(ctx).getString(KEY_JSON, null);
        // Blank or whitespace-only stored values count as absent.
        return (s == null || s.trim().isEmpty()) ? null : s;
    }

    public static void save(Context ctx, String json) {
        prefs(ctx).edit().putString(KEY_JSON, json).apply();
    }

    public static String savedPassword(Context ctx) {
        // Returns an empty string when nothing was saved, never null.
        return prefs(ctx).getString(KEY_PWD, "");
    }

    public static void savePassword(Context ctx, String pwd) {
        // Null is stored as an empty string, which keeps savedPassword non-null.
        prefs(ctx).edit().putString(KEY_PWD, pwd == null ? "" : pwd).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Blocking network call; the callback runs on the calling thread. */
    public static void fetch(String password, Callback cb) {
        HttpURLConnection conn = null;
        boolean answered = false;
        try {
            URL url = new URL(API);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // JSONObject builds the body, so quotes or backslashes in the password are escaped.
            String body = new JSONObject().put("password", password).toString();
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.flush();

            int code = conn.getResponseCode();
            // Non-200 responses carry their body on the error stream, which may be null. In that
            // case resp ends up as an empty string.
            InputStream is = (code == 200) ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (is != null) {
                byte[] tmp = new byte[8192];
                int n;
                while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
                is.close();
            }
            String resp = new String(buf.toByteArray(), "UTF-8");
            if (code != 200) {
                String err = "服务器返回 " + code;
                // Prefers the server's error field. If the body is not JSON or lacks that field,
                // the message stays as the status text, for example 服务器返回 500.
                try { err = new JSONObject(resp).optString("error", err); } catch (Throwable ignore) {}
                answered = true;
                cb.onDone(null, err);
                return;
            }
            JSONObject root = new JSONObject(resp);
            // A 200 response without ok:true is still a failure, reported with the server's error
            // or 验证失败.
            if (!root.optBoolean("ok", false)) {
                answered = true;
                cb.onDone(null, root.optString("error", "验证失败"));
                return;
            }
            String full = root.optString("config", "");
            // A missing or blank config field is reported as an error rather than passed on.
            if (full.trim().isEmpty()) {
                answered = true;
                cb.onDone(null, "服务器未返回配置");
                return;
            }
            answered = true;
            cb.onDone(full, null);
        } catch (Throwable t) {
            // Timeouts, I/O errors and malformed JSON in a 200 body all land here with the
            // exception message. An exception from the callback itself gets no second callback.
            if (!answered) cb.onDone(null, "网络错误: " + t.getMessage());
        } finally {
            // Runs on every path, including the early returns.
            if (conn != null) conn.disconnect();
        }
    }
}
