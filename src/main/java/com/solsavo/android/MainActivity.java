/*
 * Hosts the app's single control screen. It builds its whole view tree in code and keeps it
 * current with a 500 ms ticker that runs only while the activity is resumed. The start path is
 * tryStart, then startProxy, which launches XrayService as a foreground service; for VPN modes,
 * startVpnFlow runs 600 ms later, then VpnService consent, then doStartVpn. Mode changes are
 * persisted through ProxyMode and restart a running proxy. The "solsavo" SharedPreferences file
 * holds the auto-start, was-running, LAN and last-update-check values. Deep links and onResume can
 * also start or stop the proxy.
 */
package com.solsavo.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

/**
 * 主界面：状态卡 + 「智能/全局/系统代理」模式选择 + 配置 + 其它设置。
 */
public class MainActivity extends Activity {

    /**
     * Name of the SharedPreferences file shared by this screen. Besides the keys below it also
     * stores "last_update_check", written by maybeCheckUpdate.
     */
    public static final String PREFS = "solsavo";

    /**
     * Written by the auto-start switch and read by maybeAutoStart; it is public, so other classes
     * can read the same flag.
     */
    public static final String KEY_AUTO_START = "auto_start";
    /**
     * Set to true by startProxy and to false by stopProxy, so reopening the app can resume a proxy
     * the user left on even when auto start is off. restartProxy never clears it, so it stays true
     * across a mode switch.
     */
    private static final String KEY_WAS_RUNNING = "was_running";

    /**
     * Only tags the notification permission request; this class never reads the result.
     */
    private static final int REQ_POST_NOTIFICATIONS = 11;
    /**
     * Matched in onActivityResult to continue the VPN start after the system consent screen.
     */
    private static final int REQ_VPN_PERMISSION = 12;

    // ===== 视图 =====
    private static final String[] MODES = {ProxyMode.SMART, ProxyMode.GLOBAL, ProxyMode.ROOT};

    private TextView tvStatus;
    private TextView tvInfo;
    private Button btnStart;
    private View statusDot;
    private GradientDrawable dotBg;
    /**
     * These three arrays run parallel to MODES: index i in each belongs to MODES[i]. buildPage
     * fills them and refreshModeRows relies on that alignment.
     */
    private final LinearLayout[] modeRows = new LinearLayout[MODES.length];
    private final View[] modeChecks = new View[MODES.length];
    private final GradientDrawable[] checkBgs = new GradientDrawable[MODES.length];
    private TextView tvModeChip;
    private LinearLayout configRow;
    private TextView tvConfigName;
    private Button btnApps;

    /**
     * Bound to the main looper, so the ticker and the delayed start and restart runnables all
     * touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only during the 700 ms gap inside restartProxy. onResume skips maybeAutoStart while it
     * is set, so an auto start cannot race the pending delayed start.
     */
    private boolean restartPending = false;
    /** 本次启动按全局代理（智能模式未选应用），不改存下的模式 */
    private boolean globalThisRun = false;
    /**
     * Reschedules itself every 500 ms. onResume removes any pending copy before posting, so only
     * one chain runs, and onPause cuts it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refreshUi();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before buildPage and before any ProfileStore read in this activity.
        ProfileStore.ensureMigrated(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.color(this, R.color.bg));
        scroll.addView(buildPage());
        setContentView(scroll);

        // Called on every create; it only prompts on Android 13+ and only while the permission is
        // missing.
        requestNotificationPermission();
        // 处理深链（旋转等重建时不再重复执行），然后检查更新
        if (savedInstanceState == null) handleDeepLink(getIntent());
        // Runs on every create, recreation included; its own 24-hour gate keeps the network check
        // rare.
        maybeCheckUpdate();
    }

    /** 每 24h 自动检查一次更新，结果只写入日志 */
    private void maybeCheckUpdate() {
        android.content.SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        long last = sp.getLong("last_update_check", 0);
        // The window is 86,400,000 ms. Example: with a last check at time T, a create at T+23h
        // returns here and one at T+25h proceeds. The stored default is 0, so the first launch
        // always checks.
        if (System.currentTimeMillis() - last < 24 * 3600 * 1000L) return;
        // The timestamp is written before the result arrives, so a failed check also waits a full
        // day before retrying.
        sp.edit().putLong("last_update_check", System.currentTimeMillis()).apply();
        // Passes false where the manual check passes true. The callback only logs, even when a
        // newer version exists, and shows no prompt.
        Updater.check(this, false, new Updater.Callback() {
            @Override
            public void onResult(Updater.UpdateInfo info, String error) {
                if (info != null) {
                    LogBuffer.add("[upd] 最新版本 " + info.versionName);
                } else {
                    LogBuffer.add("[upd] 检查更新失败: " + error);
                }
            }
        });
    }

    /** 手动检查更新（点「检查」按钮） */
    private void checkUpdateManually() {
        toast("正在检查更新…");
        Updater.check(this, true, new Updater.Callback() {
            @Override
            public void onResult(Updater.UpdateInfo info, String error) {
                // A null info means failure, and error carries the reason.
                if (info == null) {
                    toast("检查失败: " + error);
                } else if (info.versionCode > Updater.currentVersionCode(MainActivity.this)) {
                    Updater.prompt(MainActivity.this, info);
                } else {
                    toast("已是最新版本（" + Updater.currentVersionName(MainActivity.this) + "）");
                }
            }
        });
    }

    /** 深链控制：solsavo://start / solsavo://stop / solsavo://fetch?pwd=xxx */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this link instead of the launch
        // intent.
        setIntent(intent);
        handleDeepLink(intent);
    }

    private void handleDeepLink(Intent intent) {
        // Ordinary launcher intents carry no data and are ignored.
        if (intent == null || intent.getData() == null) return;
        String url = intent.getData().toString();
        if (url.startsWith("solsavo://start")) {
            LogBuffer.add("[app] 深链启动");
            // Calls startProxy directly, bypassing tryStart. No fetch dialog or app-selection
            // dialog appears, and the proxy starts even without a selected profile.
            if (!(XrayService.isRunning() || XrayService.isStarting())) startProxy();
        } else if (url.startsWith("solsavo://stop")) {
            LogBuffer.add("[app] 深链停止");
            stopProxy();
        } else if (url.startsWith("solsavo://fetch")) {
            // solsavo://fetch?pwd=xxx —— 从服务器获取/更新配置
            String pwd = "";
            int i = url.indexOf("pwd=");
            if (i > 0) {
                pwd = android.net.Uri.decode(url.substring(i + 4));
            }
            LogBuffer.add("[app] 深链获取配置");
            fetchConfigWithPassword(pwd);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first prevents a second ticker chain when onResume runs twice without an
        // onPause; posting right away refreshes the UI without waiting 500 ms.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        // The selected profile and app list can change in ConfigListActivity or AppPickerActivity,
        // which return here through onResume.
        updateConfigRow();
        refreshModeRows();

        // Because this runs on every resume, the proxy can auto-start whenever the user comes back
        // while it is stopped, subject to the two preference flags.
        if (!restartPending) maybeAutoStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not visible.
        handler.removeCallbacks(ticker);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_VPN_PERMISSION) {
            if (resultCode == RESULT_OK) {
                // Consent was granted, so the VPN start continues with the globalThisRun value set
                // in startVpnFlow.
                doStartVpn();
            } else {
                // XrayService was already started by startProxy and keeps running; only the VPN
                // layer is skipped.
                toast("未授权 VPN，本次只启动本地 SOCKS5");
                LogBuffer.add("[vpn] 用户拒绝了 VPN 授权");
            }
        }
    }

    // ===================== 页面构建 =====================

    private View buildPage() {
        // Builds the whole screen and stores the views that refreshUi, refreshModeRows and
        // updateConfigRow later update. Those methods guard against nulls in case they run before
        // this.
        LinearLayout page = Ui.page(this);

        // ---- 顶部栏：标题 + 日志入口 ----
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(Ui.text(this, "Xray", 24, Ui.color(this, R.color.text_primary), true));
        titles.addView(Ui.label(this, "本地 SOCKS5 · 三种代理模式"));
        header.addView(titles, Ui.weight(1));
        Button logBtn = Ui.flat(this, "日志");
        logBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LogActivity.class));
            }
        });
        header.addView(logBtn);
        page.addView(header, Ui.matchWrap());

        // ---- 状态卡：指示点 + 标题 + 模式标签 + 信息 + 开关 ----
        LinearLayout statusCard = Ui.card(this);
        // 指示点：纯色圆点
        LinearLayout headRow = new LinearLayout(this);
        headRow.setOrientation(LinearLayout.HORIZONTAL);
        headRow.setGravity(Gravity.CENTER_VERTICAL);
        statusDot = Ui.dot(this, Ui.color(this, R.color.text_secondary), 10);
        // The cast depends on Ui.dot giving the view a GradientDrawable background; setStatus
        // recolors this drawable instead of replacing it.
        dotBg = (GradientDrawable) statusDot.getBackground();
        headRow.addView(statusDot);

        tvStatus = Ui.text(this, "已停止", 19, Ui.color(this, R.color.text_primary), true);
        LinearLayout.LayoutParams stParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        stParams.leftMargin = Ui.dp(this, 8);
        headRow.addView(tvStatus, stParams);

        // An empty weighted view takes the spare width and pushes the mode chip to the right edge.
        headRow.addView(new View(this), Ui.weight(1)); // spacer
        tvModeChip = Ui.text(this, "智能代理", 10.5f, Ui.color(this, R.color.accent), true);
        tvModeChip.setBackgroundResource(R.drawable.bg_chip);
        tvModeChip.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        headRow.addView(tvModeChip);
        statusCard.addView(headRow, Ui.matchWrap());

        tvInfo = Ui.body(this, "");
        tvInfo.setTextSize(12);
        tvInfo.setLineSpacing(Ui.dp(this, 2), 1f);
        LinearLayout.LayoutParams infoParams = Ui.matchWrap();
        infoParams.topMargin = Ui.dp(this, 8);
        statusCard.addView(tvInfo, infoParams);

        btnStart = Ui.primary(this, "启动代理");
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles the proxy: it stops while running or starting, otherwise it
                // goes through tryStart's checks.
                if (XrayService.isRunning() || XrayService.isStarting()) stopProxy();
                else tryStart();
            }
        });
        LinearLayout.LayoutParams startParams = Ui.matchWrap();
        startParams.topMargin = Ui.dp(this, 14);
        statusCard.addView(btnStart, startParams);
        page.addView(statusCard);

        // ---- 代理模式选择卡（安卓三种模式，单选） ----
        LinearLayout modeCard = Ui.card(this);
        modeCard.addView(Ui.section(this, "代理模式"));

        for (int i = 0; i < MODES.length; i++) {
            // Captured as final so each row's listener selects its own mode.
            final String key = MODES[i];
            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12));

            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(Ui.text(this, ProxyMode.label(key), 14.5f, Ui.color(this, R.color.text_primary), true));
            TextView desc = Ui.label(this, ProxyMode.description(key));
            desc.setPadding(0, Ui.dp(this, 2), 0, 0);
            texts.addView(desc);
            row.addView(texts, Ui.weight(1));

            // 单选指示（空心圈 / 选中为实心点）
            View check = new View(this);
            // Each row gets its own drawable, so refreshModeRows can recolor one indicator without
            // affecting the others.
            GradientDrawable cBg = new GradientDrawable();
            cBg.setShape(GradientDrawable.OVAL);
            cBg.setColor(Color.TRANSPARENT);
            cBg.setStroke(Ui.dp(this, 1.5f), Ui.color(this, R.color.text_secondary));
            LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(
                    Ui.dp(this, 18), Ui.dp(this, 18));
            cParams.leftMargin = Ui.dp(this, 8);
            check.setBackground(cBg);
            row.addView(check, cParams);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMode(key);
                }
            });

            // Stored at index i to stay aligned with MODES[i].
            modeRows[i] = row;
            modeChecks[i] = check;
            checkBgs[i] = cBg;
            modeCard.addView(row, Ui.matchWrap());
        }

        // 「选择应用」按钮（仅智能模式显示）
        btnApps = Ui.secondary(this, "选择要代理的应用");
        btnApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AppPickerActivity.class));
            }
        });
        LinearLayout.LayoutParams appsParams = Ui.matchWrap();
        appsParams.topMargin = Ui.dp(this, 6);
        modeCard.addView(btnApps, appsParams);
        page.addView(modeCard);

        // ---- 配置卡 ----
        LinearLayout cfgCard = Ui.card(this);
        cfgCard.addView(Ui.section(this, "配置"));
        configRow = new LinearLayout(this);
        configRow.setOrientation(LinearLayout.HORIZONTAL);
        configRow.setGravity(Gravity.CENTER_VERTICAL);
        tvConfigName = Ui.text(this, "未选择", 14.5f, Ui.color(this, R.color.text_primary), true);
        configRow.addView(tvConfigName, Ui.weight(1));
        Button manageBtn = Ui.secondary(this, "管理");
        manageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ConfigListActivity.class));
            }
        });
        configRow.addView(manageBtn);
        LinearLayout.LayoutParams cfgParams = Ui.matchWrap();
        cfgParams.topMargin = Ui.dp(this, 10);
        cfgCard.addView(configRow, cfgParams);
        page.addView(cfgCard);

        // ---- 其它设置卡 ----
        LinearLayout extCard = Ui.card(this);
        extCard.addView(Ui.section(this, "其它"));
        // Final so the switch listeners below can write to the same preferences.
        final SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);

        // 局域网访问
        LinearLayout lanRow = Ui.row(this);
        LinearLayout lanTexts = new LinearLayout(this);
        lanTexts.setOrientation(LinearLayout.VERTICAL);
        lanTexts.addView(Ui.text(this, "允许局域网访问", 14, Ui.color(this, R.color.text_primary), false));
        lanTexts.addView(Ui.label(this, "监听改为 0.0.0.0，同网段设备可用"));
        lanRow.addView(lanTexts, Ui.weight(1));
        Switch lanSw = new Switch(this);
        lanSw.setChecked(sp.getBoolean(KEY_ALLOW_LAN, false));
        lanSw.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton b, boolean on) {
                // Only saved here. Unlike a mode change, this does not restart a running proxy;
                // the toast tells the user to restart it.
                sp.edit().putBoolean(KEY_ALLOW_LAN, on).apply();
                if (XrayService.isRunning()) toast("已保存，重启代理后生效");
            }
        });
        lanRow.addView(lanSw);
        extCard.addView(lanRow, Ui.matchWrap());

        // 打开应用时自动启动
        LinearLayout autoRow = Ui.row(this);
        LinearLayout autoTexts = new LinearLayout(this);
        autoTexts.setOrientation(LinearLayout.VERTICAL);
        autoTexts.addView(Ui.text(this, "打开应用时自动启动", 14, Ui.color(this, R.color.text_primary), false));
        autoTexts.addView(Ui.label(this, "需要已有选中的配置"));
        autoRow.addView(autoTexts, Ui.weight(1));
        Switch autoSw = new Switch(this);
        // Defaults to off when the key has never been written.
        autoSw.setChecked(sp.getBoolean(KEY_AUTO_START, false));
        autoSw.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton b, boolean on) {
                sp.edit().putBoolean(KEY_AUTO_START, on).apply();
            }
        });
        autoRow.addView(autoSw);
        extCard.addView(autoRow, Ui.matchWrap());

        // 电池优化豁免
        LinearLayout batRow = Ui.row(this);
        LinearLayout batTexts = new LinearLayout(this);
        batTexts.setOrientation(LinearLayout.VERTICAL);
        batTexts.addView(Ui.text(this, "电池优化", 14, Ui.color(this, R.color.text_primary), false));
        batTexts.addView(Ui.label(this, "把本应用加入「不优化」名单，避免后台被杀"));
        batRow.addView(batTexts, Ui.weight(1));
        // The whole row is the touch target; it has no switch because the state lives in system
        // settings.
        batRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestIgnoreBatteryOptimization();
            }
        });
        extCard.addView(batRow, Ui.matchWrap());

        // 版本（可点「检查」手动检查更新）
        LinearLayout verRow = Ui.row(this);
        verRow.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12));
        LinearLayout verTexts = new LinearLayout(this);
        verTexts.setOrientation(LinearLayout.VERTICAL);
        verTexts.addView(Ui.text(this, "检查更新", 15, Ui.color(this, R.color.text_primary), true));
        TextView verDesc = Ui.body(this, "当前版本 " + Updater.currentVersionName(this));
        verDesc.setTextSize(12);
        verTexts.addView(verDesc);
        verRow.addView(verTexts, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView checkBtn = Ui.text(this, "检查", 12, Ui.color(this, R.color.accent), true);
        checkBtn.setBackgroundResource(R.drawable.bg_chip);
        checkBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 5));
        verRow.addView(checkBtn);
        // The listener is on the row, so tapping anywhere on it, not only the chip, starts a
        // manual check.
        verRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdateManually();
            }
        });
        extCard.addView(verRow, Ui.matchWrap());

        page.addView(extCard);

        TextView foot = Ui.label(this, "仅转发遵循系统代理的 HTTP/HTTPS 流量 · v"
                + Updater.currentVersionName(this));
        foot.setPadding(Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4), 0);
        page.addView(foot);

        // Applied after all cards are added, so the insets cover the finished page.
        Ui.applyInsets(page);
        return page;
    }

    // ===================== 模式选择（单选） =====================

    private void selectMode(String mode) {
        // Persists the choice first, so refreshModeRows and a restarted proxy both read the new
        // mode.
        ProxyMode.set(this, mode);
        refreshModeRows();
        updateConfigRow();      // 更新「选择应用」按钮上的数量
        // When idle only the UI changes; when running or starting, the proxy is restarted so the
        // new mode takes effect.
        if (!XrayService.isRunning() && !XrayService.isStarting()) {
            refreshUi();
        } else {
            restartProxy();
        }
    }

    private void refreshModeRows() {
        // The arrays are empty until buildPage has run.
        if (modeRows[0] == null) return;
        String sel = ProxyMode.get(this);
        for (int i = 0; i < MODES.length; i++) {
            // The selected row gets the card background and a filled accent dot; the others get a
            // transparent fill with a secondary-color ring.
            boolean on = MODES[i].equals(sel);
            modeRows[i].setBackgroundResource(
                    on ? R.drawable.bg_card : R.drawable.bg_row);
            checkBgs[i].setColor(on ? Ui.color(this, R.color.accent) : Color.TRANSPARENT);
            checkBgs[i].setStroke(Ui.dp(this, 1.5f),
                    Ui.color(this, on ? R.color.accent : R.color.text_secondary));
        }
        boolean smart = ProxyMode.SMART.equals(sel);
        // App selection only matters in smart mode, so the button is hidden in the other modes.
        if (btnApps != null) btnApps.setVisibility(smart ? View.VISIBLE : View.GONE);
        if (tvModeChip != null) tvModeChip.setText(ProxyMode.label(sel));
    }

    // ===================== 配置行 =====================

    private void updateConfigRow() {
        String name = ProfileStore.selectedName(this);
        if (tvConfigName != null) {
            // A null name means no profile is selected, shown in the warning color.
            tvConfigName.setText(name == null ? "未选择（点击管理导入）" : name);
            tvConfigName.setTextColor(Ui.color(this, name == null ? R.color.warning : R.color.text_primary));
        }
        if (btnApps != null) {
            Set<String> apps = VpnProxyService.getSelectedApps(this);
            // The app's own package is left out of the count. For example, a set of {this app, a,
            // b} shows (2).
            apps.remove(getPackageName());
            btnApps.setText("选择要代理的应用 (" + apps.size() + ")");
        }
    }

    // ===================== 状态刷新 =====================

    private void refreshUi() {
        // Reads the service state once per call, so all branches below describe the same moment.
        boolean running = XrayService.isRunning();
        boolean starting = XrayService.isStarting();
        boolean ready = XrayService.isProxyReady();
        String mode = ProxyMode.get(this);

        // Connected needs both a running process and a ready port; running alone, or starting,
        // shows the in-progress state.
        if (running && ready) {
            setStatus("已连接", R.color.accent);
            btnStart.setText("停止代理");
        } else if (running || starting) {
            setStatus("正在启动…", R.color.warning);
            btnStart.setText("停止代理");
        } else {
            String err = XrayService.getLastError();
            // A stopped service with a non-empty last error counts as a failed start rather than a
            // plain stop.
            if (!err.isEmpty()) setStatus("启动失败", R.color.danger);
            else setStatus("已停止", R.color.text_secondary);
            btnStart.setText("启动代理");
        }

        StringBuilder sb = new StringBuilder();
        // While running, this shows the service's live endpoint; otherwise it shows the endpoint
        // parsed from the selected profile's JSON.
        if (running) {
            sb.append("SOCKS5 ").append(XrayService.getEndpoint());
        } else {
            sb.append("SOCKS5 ").append(describeLocal());
        }
        // 按模式显示代理状态
        if (ProxyMode.isRootMode(mode)) {
            // Queried on every tick, every 500 ms, while root mode is selected and the screen is
            // visible.
            String rootStatus = RootProxy.query();
            sb.append("\n系统代理: ").append(rootStatus == null || rootStatus.isEmpty() ? "未设置" : rootStatus);
        } else {
            // VPN status is shown when the VPN is active; when only Xray runs, the line says the
            // VPN is off. When both are off the line is omitted.
            if (VpnProxyService.isActive()) {
                sb.append("\nVPN: ").append(VpnProxyService.getStateText());
            } else if (running) {
                sb.append("\nVPN: 未启用");
            }
        }
        String err = XrayService.getLastError();
        // The error text appears only while stopped, matching the failed status above.
        if (!running && !err.isEmpty()) sb.append("\n").append(err);
        // Covers the window where the process runs but the port is not yet ready.
        if (running && !ready) sb.append("\n等待代理端口就绪…");

        tvInfo.setText(sb.toString());
    }

    private void setStatus(String text, int colorRes) {
        int color = Ui.color(this, colorRes);
        tvStatus.setText(text);
        // 状态文字保持主文字色，仅状态指示点用语义色
        tvStatus.setTextColor(Ui.color(this, R.color.text_primary));
        // Only the dot changes color; the status text keeps the primary color set above.
        dotBg.setColor(color); // 状态指示点的颜色
    }

    private String describeLocal() {
        String json = ProfileStore.selectedJson(this);
        // Without a selected profile there is no JSON to read an endpoint from.
        if (json == null) return "未配置";
        return ConfigStore.endpoint(json);
    }

    // ===================== 行为 =====================

    private void maybeAutoStart() {
        // Never starts a second time, and never starts without a profile.
        if (XrayService.isRunning() || XrayService.isStarting()) return;
        if (ProfileStore.selectedJson(this) == null) return;
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        boolean auto = sp.getBoolean(KEY_AUTO_START, false);
        boolean wasRunning = sp.getBoolean(KEY_WAS_RUNNING, false);
        // Starts if either flag is set. For example, with auto start off but was_running true, it
        // logs a recovery and starts.
        if (!auto && !wasRunning) return;
        if (wasRunning && !auto) LogBuffer.add("[app] 检测到上次处于代理开启状态，自动恢复");
        // Goes straight to startProxy, skipping tryStart's app check; an empty smart-mode
        // selection is handled later by startVpnFlow's global fallback.
        startProxy();
    }

    private void setRunningIntent(boolean running) {
        // apply() writes asynchronously; the in-memory value updates at once.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean(KEY_WAS_RUNNING, running).apply();
    }

    /** 弹窗要求输入密码，用于从服务器获取配置（应用不内置服务器账号） */
    private void promptFetchConfig() {
        final EditText input = new EditText(this);
        input.setHint("请输入访问密码");
        // The password variation masks the typed text.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Prefills the last password that fetchConfigWithPassword saved after a successful fetch.
        String pwd = ConfigFetcher.savedPassword(this);
        if (pwd != null && pwd.length() > 0) input.setText(pwd);

        // 16 dp is converted to pixels by hand for the frame padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(this);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(input);

        new AlertDialog.Builder(this)
                .setTitle("获取服务器配置")
                .setMessage("本应用不内置服务器账号。请输入访问密码，从服务器下载配置。")
                .setView(frame)
                .setPositiveButton("获取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Trimmed, so a password of only spaces becomes empty and is rejected by
                        // the next method.
                        fetchConfigWithPassword(input.getText().toString().trim());
                    }
                })
                .setNeutralButton("手动导入", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        startActivity(new Intent(MainActivity.this, ConfigListActivity.class));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 从服务器获取配置（立即验证） */
    private void fetchConfigWithPassword(final String pwd) {
        // Logs only the length, never the password itself.
        LogBuffer.add("[cfg] fetchConfigWithPassword 进入, 密码长度=" + (pwd == null ? 0 : pwd.length()));
        if (pwd == null || pwd.isEmpty()) {
            toast("请输入密码");
            return;
        }
        toast("正在获取配置…");
        // The dialog is indeterminate and cannot be cancelled (the last argument is false), so it
        // stays until the callback dismisses it.
        final android.app.ProgressDialog progress = android.app.ProgressDialog.show(
                this, null, "正在验证并获取配置…", true, false);
        // The fetch runs on a worker thread named cfg-fetch. The callback switches to the UI
        // thread with runOnUiThread before touching dialogs and views, whichever thread it arrives
        // on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConfigFetcher.fetch(pwd, new ConfigFetcher.Callback() {
                    @Override
                    public void onDone(final String json, final String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Swallows errors from dismissing, for example when the window is
                                // already gone.
                                try { progress.dismiss(); } catch (Throwable t) {}
                                if (json == null) {
                                    toast("获取失败：" + error);
                                    return;
                                }
                                try {
                                    // 保存配置文件 + 密码，登记为配置并选中
                                    ConfigFetcher.save(MainActivity.this, json);
                                    ConfigFetcher.savePassword(MainActivity.this, pwd);
                                    ProfileStore.Profile p = ProfileStore.create(
                                            MainActivity.this, "服务器配置", json);
                                    ProfileStore.setSelectedId(MainActivity.this, p.id);
                                    LogBuffer.add("[cfg] 已从服务器获取配置");
                                    updateConfigRow();
                                    toast("配置已获取，正在启动…");
                                    // tryStart can still stop at the smart-mode app dialog, so
                                    // "starting" in the toast is not guaranteed.
                                    tryStart();
                                } catch (Throwable t) {
                                    toast("保存配置失败：" + t.getMessage());
                                }
                            }
                        });
                    }
                });
            }
        }, "cfg-fetch").start();
    }

    /**
     * The user-facing start gate. It ignores repeated taps, asks for a server password when no
     * profile exists, and blocks smart mode until at least one other app is selected.
     */
    private void tryStart() {
        if (XrayService.isRunning() || XrayService.isStarting()) return;
        if (ProfileStore.selectedJson(this) == null) {
            // 没有配置 → 弹窗输入密码，从服务器获取
            promptFetchConfig();
            return;
        }
        boolean needsApps = ProxyMode.SMART.equals(ProxyMode.get(this));
        if (needsApps) {
            Set<String> apps = VpnProxyService.getSelectedApps(this);
            apps.remove(getPackageName());
            // Returns without starting; after the picker, the user must tap start again.
            if (apps.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle("智能代理需要选择应用")
                        .setMessage("智能代理只接管你勾选的应用。现在去选择吗？")
                        .setPositiveButton("去选择", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                startActivity(new Intent(MainActivity.this, AppPickerActivity.class));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return;
            }
        }
        startProxy();
    }

    /**
     * Repeats the running check because deep links, auto start and restarts call this directly.
     */
    private void startProxy() {
        if (XrayService.isRunning() || XrayService.isStarting()) return;
        LogBuffer.add("[app] 用户点击启动");
        // The flag is set before the service starts, so reopening the app resumes the proxy even
        // if this launch is interrupted.
        setRunningIntent(true);
        VpnProxyService.clearError();
        Intent start = new Intent(this, XrayService.class)
                .setAction(XrayService.ACTION_START);
        try {
            // Starts Xray as a foreground service. A failure here is only reported, but the VPN
            // step below still checks the service state before going on.
            startForegroundService(start);
        } catch (Throwable t) {
            toast("启动失败: " + t.getMessage());
            LogBuffer.add("[app] 启动服务失败: " + t);
        }
        // VPN 模式才拉起 VpnService
        String mode = ProxyMode.get(this);
        if (ProxyMode.isVpnMode(mode)) {
            // Waits 600 ms so Xray can come up first. If it is neither running nor starting by
            // then, the VPN step is skipped and logged.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (XrayService.isRunning() || XrayService.isStarting()) {
                        startVpnFlow();
                    } else {
                        LogBuffer.add("[vpn] xray 未启动，跳过 VPN");
                        toast("xray 未启动，VPN 未开启");
                    }
                }
            }, 600);
        }
        // Refreshes immediately instead of waiting for the next tick.
        refreshUi();
    }

    private void stopProxy() {
        // Clearing the flag first keeps maybeAutoStart from reviving the proxy on the next resume.
        setRunningIntent(false);
        // The VPN is stopped before Xray, so the tunnel does not outlive the SOCKS5 endpoint it
        // forwards to.
        VpnProxyService.stopService(this);
        Intent stop = new Intent(this, XrayService.class)
                .setAction(XrayService.ACTION_STOP);
        try {
            startService(stop);
        } catch (Throwable t) {
            toast("停止失败: " + t.getMessage());
        }
        refreshUi();
    }

    private void restartProxy() {
        // Stops the VPN and Xray without clearing was_running, then starts again after 700 ms. If
        // Xray still reports running or starting then, startProxy's guard returns and nothing
        // restarts.
        restartPending = true;
        VpnProxyService.stopService(this);
        startService(new Intent(this, XrayService.class).setAction(XrayService.ACTION_STOP));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartPending = false;
                LogBuffer.add("[app] 重新启动以应用新设置");
                startProxy();
            }
        }, 700);
    }

    private void startVpnFlow() {
        // Below Android 10 the VPN step ends here, while Xray stays running with plain SOCKS5.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            toast("VPN 代理需要 Android 10 及以上系统");
            return;
        }
        // 智能模式未选应用 → 本次按全局代理启动
        globalThisRun = false;
        if (ProxyMode.SMART.equals(ProxyMode.get(this))) {
            Set<String> apps = VpnProxyService.getSelectedApps(this);
            apps.remove(getPackageName());
            // Smart mode with no selected apps other than this one falls back to global for this
            // run only; the stored mode is unchanged.
            if (apps.isEmpty()) {
                globalThisRun = true;   // 无应用可代理 → 本次降级全局
                LogBuffer.add("[vpn] 智能模式未选择应用，本次按全局代理启动");
                toast("未选择应用，已按全局代理启动");
            }
        }
        // prepare returns null when consent already exists. Otherwise the system consent screen
        // opens and the flow resumes in onActivityResult.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) startActivityForResult(prepare, REQ_VPN_PERMISSION);
        else doStartVpn();
    }

    private void doStartVpn() {
        try {
            // globalThisRun is read when the service starts, so a value set before the consent
            // round trip is still used if this activity instance survived it.
            startService(new Intent(this, VpnProxyService.class)
                    .setAction(VpnProxyService.ACTION_START)
                    .putExtra(VpnProxyService.EXTRA_GLOBAL, globalThisRun));
            LogBuffer.add("[vpn] 正在建立 VPN…");
        } catch (Throwable t) {
            toast("VPN 启动失败: " + t.getMessage());
            LogBuffer.add("[vpn] 启动失败: " + t);
        }
    }

    private void requestNotificationPermission() {
        // Runtime notification permission exists only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQ_POST_NOTIFICATIONS);
                }
            } catch (Throwable ignored) {}
        }
    }

    /** 申请「忽略电池优化」：一键弹出系统确认框（仅需用户点一次「允许」） */
    private void requestIgnoreBatteryOptimization() {
        try {
            android.os.PowerManager pm =
                    (android.os.PowerManager) getSystemService(POWER_SERVICE);
            // If the app is already exempt, the user is only told so.
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                toast("已忽略电池优化");
                return;
            }
            // 一键授权弹窗；失败时退回电池优化设置列表
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Throwable t) {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Throwable t2) {
                toast("无法打开电池优化设置");
            }
        }
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Declared last but used in buildPage; as a static constant its position has no effect, and it
     * is public so other classes can read the same key.
     */
    public static final String KEY_ALLOW_LAN = "allow_lan";
}
