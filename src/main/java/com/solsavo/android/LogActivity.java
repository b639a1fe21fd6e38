package com.solsavo.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 日志页：显示 LogBuffer，停留期间每秒刷新，可清空。 */
public class LogActivity extends Activity {

    private TextView tvLog;
    private ScrollView scroll;
    private long shown = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.page(this);

        LinearLayout top = Ui.topBar(this, "日志");
        Button clear = Ui.flat(this, "清空");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                LogBuffer.clear();
                shown = -1;
                refresh();
            }
        });
        top.addView(clear);
        root.addView(top, Ui.matchWrap());

        scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.drawable.bg_log);
        tvLog = Ui.text(this, "", 11.5f, Ui.color(this, R.color.log_text), false);
        tvLog.setTypeface(Typeface.MONOSPACE);
        tvLog.setTextIsSelectable(true);
        tvLog.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        scroll.addView(tvLog);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        lp.topMargin = Ui.dp(this, 8);
        root.addView(scroll, lp);

        Ui.applyInsets(root);
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    @Override protected void onPause() {
        super.onPause();
        handler.removeCallbacks(ticker);
    }

    /** 有新行才重绘，并滚到底部。 */
    private void refresh() {
        long count = LogBuffer.addedCount();
        if (count == shown) return;
        shown = count;
        StringBuilder sb = new StringBuilder();
        for (String line : LogBuffer.snapshot()) sb.append(line).append('\n');
        tvLog.setText(sb.length() == 0 ? "（暂无日志）" : sb.toString());
        scroll.post(new Runnable() {
            @Override public void run() { scroll.fullScroll(View.FOCUS_DOWN); }
        });
    }
}
