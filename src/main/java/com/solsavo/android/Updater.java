package com.solsavo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 检查更新：GET 配置 API 同一主机上的 update.json，
 * 返回 { versionCode, versionName, url }。
 */
public final class Updater {
    public static final String URL_UPDATE = "https://config-api.example/api/update.json";

    private Updater() {}

    public interface Callback {
        /** 成功时 info 非空；失败时 info 为 null，error 为原因。在主线程回调。 */
        void onResult(UpdateInfo info, String error);
    }

    public static final class UpdateInfo {
        public final int versionCode;
        public final String versionName;
        public final String url;

        public UpdateInfo(int versionCode, String versionName, String url) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
        }
    }

    /** 后台线程请求，主线程回调；manual 只影响日志。 */
    public static void check(Context ctx, final boolean manual, final Callback cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateInfo info = null;
                String error = null;
                try {
                    info = fetch();
                } catch (Throwable t) {
                    error = t.getMessage() == null ? t.toString() : t.getMessage();
                }
                if (manual) LogBuffer.add("[upd] 手动检查: " + (info != null ? info.versionName : error));
                final UpdateInfo result = info;
                final String err = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(result, err);
                    }
                });
            }
        }, "update-check").start();
    }

    private static UpdateInfo fetch() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(URL_UPDATE).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            if (code != 200) throw new Exception("服务器返回 " + code);
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
            is.close();
            JSONObject o = new JSONObject(new String(buf.toByteArray(), "UTF-8"));
            return new UpdateInfo(o.getInt("versionCode"), o.optString("versionName", ""),
                    o.optString("url", ""));
        } finally {
            conn.disconnect();
        }
    }

    public static int currentVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static String currentVersionName(Context ctx) {
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return name == null ? "?" : name;
        } catch (Throwable t) {
            return "?";
        }
    }

    /** 发现新版本：弹窗，「下载」打开下载页。 */
    public static void prompt(final Activity activity, final UpdateInfo info) {
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + info.versionName)
                .setMessage("当前版本 " + currentVersionName(activity) + "，是否前往下载？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
                        } catch (Throwable t) {
                            LogBuffer.add("[upd] 无法打开下载页: " + t.getMessage());
                        }
                    }
                })
                .setNegativeButton("稍后", null)
                .show();
    }
}
