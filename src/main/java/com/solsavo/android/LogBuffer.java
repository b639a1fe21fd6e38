package com.solsavo.android;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/** 全局日志缓冲：各线程都可写，只保留最近 MAX 行，日志页读取与清空。 */
public final class LogBuffer {
    private static final int MAX = 500;
    private static final LinkedList<String> lines = new LinkedList<>();
    /** 累计写入的行数（清空不归零），界面据此判断有没有新行。 */
    private static long added;

    private LogBuffer() {}

    public static void add(String line) {
        Log.i("Solsavo", line);
        String stamped = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + line;
        synchronized (LogBuffer.class) {
            lines.add(stamped);
            if (lines.size() > MAX) lines.removeFirst();
            added++;
        }
    }

    public static synchronized List<String> snapshot() {
        return new ArrayList<>(lines);
    }

    public static synchronized long addedCount() {
        return added;
    }

    public static synchronized void clear() {
        lines.clear();
    }
}
