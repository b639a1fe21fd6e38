/*
 * Keeps the user's configuration profiles on disk and tracks which one is selected. Each profile's
 * JSON lives in its own file. The index pairs ids with display names, and list rebuilds the
 * visible set from the index, dropping entries whose file is gone. Every change to the list reads
 * the current list, edits it in memory and rewrites the whole index through writeIndex. All file
 * writes go through writeText. The selected id lives in the "solsavo" preferences file, which
 * ProxyMode also uses.
 */
package com.solsavo.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置列表的存放与读取。
 *
 * 每个配置一个 configs/&lt;id&gt;.json 文件，索引 profiles.json 只记 id 与名称。当前选中的 id 记在
 * SharedPreferences。
 */
public final class ProfileStore {

    private static final String DIR = "configs";
    private static final String INDEX = "profiles.json";
    private static final String KEY_SELECTED = "selected_profile";
    private static final String KEY_MIGRATED = "legacy_migrated";

    private ProfileStore() {}

    /** 一条配置：id 为随机串，名称由用户起。 */
    public static final class Profile {
        /**
         * Instances never change; rename builds a new Profile rather than changing one.
         */
        public final String id;
        public final String name;

        public Profile(String id, String name) { this.id = id; this.name = name; }
    }

    public static File dir(Context context) {
        // Called for every profile path, so the directory exists before any file inside it is
        // written; the mkdirs result is not checked.
        File d = new File(context.getFilesDir(), DIR);
        if (!d.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            d.mkdirs();
        }
        return d;
    }

    private static File indexFile(Context context) {
        // The index sits directly in getFilesDir(), next to the configs directory rather than
        // inside it.
        return new File(context.getFilesDir(), INDEX);
    }

    private static File jsonFile(Context context, String id) {
        return new File(dir(context), id + ".json");
    }

    /** 按索引读出全部配置；索引缺失/损坏返回空列表。 */
    public static List<Profile> list(Context context) {
        List<Profile> out = new ArrayList<>();
        File index = indexFile(context);
        // A missing index means no profiles, which is what makes ensureMigrated import the old
        // file.
        if (!index.isFile()) return out;
        try {
            JSONArray arr = new JSONArray(readText(index));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String id = o.optString("id", "");
                String name = o.optString("name", "");
                // Skips entries with an empty id or whose JSON file has disappeared, so a lost
                // file drops out of the list without the index being rewritten.
                if (id.isEmpty() || !jsonFile(context, id).isFile()) continue;
                // An empty name is shown as the id.
                out.add(new Profile(id, name.isEmpty() ? id : name));
            }
        } catch (Throwable e) {
            // A parse error partway through still returns the entries read before the bad one.
            LogBuffer.add("[cfg] 读取配置索引失败: " + e.getMessage());
        }
        return out;
    }

    /** 把列表写进索引（保持顺序）。 */
    private static void writeIndex(Context context, List<Profile> profiles) throws IOException {
        JSONArray arr = new JSONArray();
        for (Profile p : profiles) {
            JSONObject o = new JSONObject();
            try { o.put("id", p.id); o.put("name", p.name); } catch (Throwable ignore) {}
            arr.put(o);
        }
        // The whole index is rewritten each time; the list order becomes the stored order.
        writeText(indexFile(context), arr.toString());
    }

    /** 读出某个配置的 JSON 文本；不存在抛 IOException。 */
    public static String readJson(Context context, String id) throws IOException {
        File f = jsonFile(context, id);
        if (!f.isFile()) throw new IOException("配置文件不存在");
        return readText(f);
    }

    /** 新建配置：生成 id、写 json、追加索引。 */
    public static Profile create(Context context, String name, String json) throws IOException {
        // A 32-character hex id with the dashes removed; it also serves as the file name.
        String id = UUID.randomUUID().toString().replace("-", "");
        // The JSON file is written before the index. If the index write then fails, the file
        // exists but list will not show it.
        writeText(jsonFile(context, id), json);
        // Going through list also drops stale index entries when the new index is written.
        List<Profile> all = list(context);
        // A null or blank name gets the default name; otherwise surrounding spaces are trimmed.
        Profile p = new Profile(id, name == null || name.trim().isEmpty() ? "新配置" : name.trim());
        all.add(p);
        writeIndex(context, all);
        return p;
    }

    /** 更新已有配置的 JSON 内容。 */
    public static void updateJson(Context context, String id, String json) throws IOException {
        // Only the file is written. An id not in the index still gets a file, but list will not
        // show it.
        writeText(jsonFile(context, id), json);
    }

    /** 重命名：只改索引里的名称。 */
    public static void rename(Context context, String id, String newName) throws IOException {
        List<Profile> all = list(context);
        List<Profile> out = new ArrayList<>();
        for (Profile p : all) {
            // newName is stored as given, without trimming; an empty name later shows as the id.
            // An unknown id rewrites the index unchanged.
            out.add(p.id.equals(id) ? new Profile(p.id, newName) : p);
        }
        writeIndex(context, out);
    }

    /** 删除配置：删 json、摘索引；若删的是当前选中，自动选第一条或清空选中。 */
    public static void delete(Context context, String id) throws IOException {
        List<Profile> all = list(context);
        List<Profile> out = new ArrayList<>();
        for (Profile p : all) if (!p.id.equals(id)) out.add(p);
        // The index is rewritten before the file is removed.
        writeIndex(context, out);
        File f = jsonFile(context, id);
        if (f.isFile()) //noinspection ResultOfMethodCallIgnored
            f.delete();

        if (id.equals(getSelectedId(context))) {
            // Selection only moves when the deleted profile was selected. Deleting the selected A
            // from [A, B] selects B; deleting the last one clears the selection.
            setSelectedId(context, out.isEmpty() ? null : out.get(0).id);
        }
    }

    public static String getSelectedId(Context context) {
        return context.getSharedPreferences("solsavo", Context.MODE_PRIVATE).getString(KEY_SELECTED, null);
    }

    public static void setSelectedId(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences("solsavo", Context.MODE_PRIVATE);
        // apply() returns before the value reaches disk, but later reads through the same
        // preferences already see it.
        if (id == null) sp.edit().remove(KEY_SELECTED).apply();
        else sp.edit().putString(KEY_SELECTED, id).apply();
    }

    /** 当前选中配置的 JSON 文本；无选中或文件丢失返回 null。 */
    public static String selectedJson(Context context) {
        String id = getSelectedId(context);
        if (id == null) return null;
        try {
            // A selected id whose file is missing yields null; the stale selection stays stored.
            return ProfileStore.readJson(context, id);
        } catch (IOException e) {
            return null;
        }
    }

    /** 当前选中配置的名称；无选中返回 null。 */
    public static String selectedName(Context context) {
        String id = getSelectedId(context);
        if (id == null) return null;
        // Looks the name up through list, so a selected id whose entry was filtered out gives
        // null.
        for (Profile p : list(context)) if (p.id.equals(id)) return p.name;
        return null;
    }

    /**
     * 配置列表为空时，把老版本的单文件 config.json 迁入列表，保持已有用户的配置不丢。
     * 无任何配置时不造默认项。
     */
    public static void ensureMigrated(Context context) {
        try {
            // Runs only when no profile is listed, so existing profiles are never replaced. The
            // old file is left in place but imported once, so profiles the user deleted stay gone.
            SharedPreferences sp = context.getSharedPreferences("solsavo", Context.MODE_PRIVATE);
            if (!list(context).isEmpty() || sp.getBoolean(KEY_MIGRATED, false)) return;

            File legacy = new File(context.getFilesDir(), "config.json");
            // An empty old file is treated as absent.
            if (legacy.isFile() && legacy.length() > 0) {
                Profile p = create(context, "原有配置", readText(legacy));
                setSelectedId(context, p.id);
                sp.edit().putBoolean(KEY_MIGRATED, true).apply();
                LogBuffer.add("[cfg] 已把旧版 config.json 导入配置列表");
                return;
            }

            // 新装：不预置默认配置
            LogBuffer.add("[cfg] 尚未配置服务器，等待用户导入或在线获取");
        } catch (Throwable e) {
            LogBuffer.add("[cfg] 迁移旧配置失败: " + e.getMessage());
        }
    }

    /** 默认模板：取 assets/default_config.json；拿不到用最小骨架兜底。 */
    public static String defaultTemplate(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open("default_config.json");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            // Asset bytes are decoded as UTF-8. Any failure to open or read the asset returns the
            // built-in skeleton below.
            return new String(bo.toByteArray(), UTF8);
        } catch (Throwable e) {
            // 兜底：本地 SOCKS 入站加一个 vless 出站
            return "{\n"
                    + "  \"inbounds\": [ { \"tag\": \"socks-in\", \"listen\": \"127.0.0.1\","
                    + " \"port\": 1080, \"protocol\": \"socks\" } ],\n"
                    + "  \"outbounds\": [ { \"protocol\": \"vless\" } ]\n"
                    + "}\n";
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignore) {}
            }
        }
    }

    public static String readText(File f) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            // Presizes the buffer to the file length, at least 16 bytes.
            ByteArrayOutputStream bo = new ByteArrayOutputStream((int) Math.max(16, f.length()));
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), UTF8);
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignore) {}
            }
        }
    }

    /** 先写到 .part 临时文件，再替换目标文件。 */
    public static void writeText(File f, String text) throws IOException {
        // The .part file sits in the same directory as the target.
        File part = new File(f.getAbsolutePath() + ".part");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(part);
            out.write(text.getBytes(UTF8));
            out.flush();
            // Closed before the rename, and out is cleared so the finally block does not close it
            // again.
            out.close();
            out = null;
            // The old file is removed before the rename. If renameTo then fails, the new text
            // remains only in the .part file.
            if (f.exists() && !f.delete()) {
                throw new IOException("无法覆盖 " + f);
            }
            if (!part.renameTo(f)) {
                throw new IOException("无法保存 " + f);
            }
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException ignore) {}
            }
        }
    }

    /**
     * The one charset used for every file read and write here.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
}
