/*
 * Lets the user tick which installed apps go through the smart proxy, then stores the ticked
 * package names and closes. onCreate builds the view tree first, which creates the adapter and the
 * count label, and only then calls loadApps, because loadApps notifies that adapter and writes to
 * that label. All rows share the entries list. The adapter reads it, while the checkbox listeners
 * and the select-all and select-none buttons write its checked flags, and updateCount and save
 * read them back. The top-bar back button, the save button and system back all end in save, so
 * leaving the screen this way persists the current ticks.
 */
package com.solsavo.android;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Full-screen, scrollable chooser of which installed apps should be
 * proxied ("智能代理").
 *
 *   - lists installed apps, skipping system apps without a launcher entry;
 *   - persists picks as a Set<String> via VpnProxyService on save.
 */
public class AppPickerActivity extends Activity {

    /**
     * Shows the selected and total counts. It is assigned in buildLayout and refreshed by
     * updateCount after every change to a checked flag.
     */
    private TextView tvCount;
    private EntryAdapter adapter;
    /**
     * Backing list for the adapter, filled by loadApps and sorted by label; its order defines the
     * list positions.
     */
    private final List<Entry> entries = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildLayout());
        // Must follow setContentView(buildLayout()), since loadApps uses adapter and tvCount,
        // which stay null until buildLayout runs.
        loadApps();
    }

    private View buildLayout() {
        LinearLayout root = Ui.page(this);

        /* top bar */
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(android.view.Gravity.CENTER_VERTICAL);

        Button btnBack = Ui.flat(this, "‹ 返回");
        btnBack.setOnClickListener(new View.OnClickListener() {
            // The back button saves rather than discarding, exactly like the save button and
            // onBackPressed.
            @Override public void onClick(View v) { save(); }
        });
        top.addView(btnBack);

        top.addView(Ui.text(this, "选择应用", 17, Ui.color(this, R.color.text_primary), true),
                Ui.weight(1));

        Button btnSave = Ui.flat(this, "保存");
        btnSave.setTextSize(14.5f);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { save(); }
        });
        top.addView(btnSave);
        root.addView(top, Ui.matchWrap());

        TextView hint = Ui.label(this, "只有勾选的应用会被智能代理接管；其它应用保持原来的网络行为。");
        hint.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 4));
        root.addView(hint);

        tvCount = Ui.text(this, "", 12f, Ui.color(this, R.color.accent), true);
        tvCount.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 8));
        root.addView(tvCount);

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(Ui.dp(this, 2));
        list.setPadding(0, 0, 0, 0);
        adapter = new EntryAdapter();
        list.setAdapter(adapter);
        // Height 0 with weight 1 makes the list take whatever vertical space the top bar, hint,
        // count and footer leave.
        root.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        /* footer: select all / none */
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);

        Button all = Ui.secondary(this, "全选");
        all.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                for (Entry e : entries) e.checked = true;
                // The flags live in entries, not in the views, so visible checkboxes only change
                // after the adapter is notified.
                adapter.notifyDataSetChanged();
                updateCount();
            }
        });
        footer.addView(all, Ui.weight(1));
        View gap = new View(this);
        // Fixed 8dp spacer between the two equal-weight footer buttons.
        gap.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 8), 1));
        footer.addView(gap);

        Button none = Ui.secondary(this, "全不选");
        none.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                for (Entry e : entries) e.checked = false;
                adapter.notifyDataSetChanged();
                updateCount();
            }
        });
        footer.addView(none, Ui.weight(1));
        root.addView(footer, Ui.matchWrap());

        Ui.applyInsets(root);
        return root;
    }

    /* ---------------- data ---------------- */

    private final class EntryAdapter extends BaseAdapter {
        @Override public int getCount() { return entries.size(); }
        @Override public Object getItem(int pos) { return entries.get(pos); }
        /**
         * The position serves as the id.
         */
        @Override public long getItemId(int pos) { return pos; }

        @Override public View getView(int pos, View convertView, ViewGroup parent) {
            CheckBox cb;
            // Recycled rows are reused only if they are CheckBoxes. New ones get the background
            // and 12dp padding once, while text, style and state are reset below on every bind.
            if (convertView instanceof CheckBox) {
                cb = (CheckBox) convertView;
            } else {
                cb = new CheckBox(AppPickerActivity.this);
                cb.setBackgroundResource(R.drawable.bg_row);
                cb.setPadding(Ui.dp(AppPickerActivity.this, 12),
                        Ui.dp(AppPickerActivity.this, 12),
                        Ui.dp(AppPickerActivity.this, 12),
                        Ui.dp(AppPickerActivity.this, 12));
            }
            final Entry e = entries.get(pos);
            // Clearing the old listener before setChecked stops the listener left from the row's
            // previous entry from firing and copying this entry's state into that other entry.
            cb.setOnCheckedChangeListener(null);
            cb.setText(e.label + "\n" + e.pkg);
            cb.setTextSize(13.0f);
            cb.setTypeface(Typeface.DEFAULT);
            cb.setTextColor(Ui.color(AppPickerActivity.this, R.color.text_primary));
            cb.setChecked(e.checked);
            // The new listener captures this position's entry, so a toggle writes straight into
            // entries and refreshes the count.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                    e.checked = checked;
                    updateCount();
                }
            });
            return cb;
        }
    }

    /**
     * One row holds its display label, package name and current tick. The checked flag starts from
     * the stored selection and is edited in place.
     */
    private static final class Entry {
        String label;
        String pkg;
        boolean checked;
    }

    private void loadApps() {
        // Previously saved package names. An app is ticked only if its package is in this set, so
        // saved names of apps no longer listed are dropped at the next save.
        Set<String> selected = VpnProxyService.getSelectedApps(this);
        final String mine = getPackageName();
        PackageManager pm = getPackageManager();
        for (ApplicationInfo a : pm.getInstalledApplications(0)) {
            // This app itself is never listed.
            if (a.packageName.equals(mine)) continue;
            /* skip system apps that have no launcher entry */
            boolean hasLauncher = pm.getLaunchIntentForPackage(a.packageName) != null;
            boolean isSystem = (a.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // Non-system apps are always kept, and system apps only if they have a launch intent.
            // For example, a system app with a launcher icon stays, and a system package without
            // one is skipped.
            if (isSystem && !hasLauncher) continue;
            Entry e = new Entry();
            e.pkg = a.packageName;
            e.label = String.valueOf(pm.getApplicationLabel(a));
            e.checked = selected.contains(a.packageName);
            entries.add(e);
        }
        // Case-insensitive order, so labels "alpha" and "Beta" sort as alpha, Beta rather than
        // Beta, alpha.
        Collections.sort(entries, new Comparator<Entry>() {
            @Override public int compare(Entry x, Entry y) {
                return x.label.compareToIgnoreCase(y.label);
            }
        });
        adapter.notifyDataSetChanged();
        updateCount();
    }

    private void updateCount() {
        int sel = 0;
        for (Entry e : entries) if (e.checked) sel++;
        // For example, 3 ticked out of 40 listed reads 已选 3 个应用 / 共 40 个.
        tvCount.setText("已选 " + sel + " 个应用 / 共 " + entries.size() + " 个");
    }

    private void save() {
        Set<String> chosen = new HashSet<String>();
        // Builds a fresh set from the ticked entries only and replaces the stored selection
        // wholesale. With nothing ticked, an empty set is stored.
        for (Entry e : entries) if (e.checked) chosen.add(e.pkg);
        VpnProxyService.setSelectedApps(this, chosen);
        Toast.makeText(this, "已保存 " + chosen.size() + " 个应用", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * System back also goes through save, the same as both top-bar buttons.
     */
    @Override public void onBackPressed() { save(); }
}
