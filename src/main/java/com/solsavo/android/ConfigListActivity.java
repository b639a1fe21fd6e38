package com.solsavo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 配置列表：点击选中，新建、编辑、删除。 */
public class ConfigListActivity extends Activity {

    private LinearLayout listBox;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.page(this);

        LinearLayout top = Ui.topBar(this, "配置列表");
        Button add = Ui.flat(this, "新建");
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(ConfigListActivity.this, ConfigEditActivity.class)
                        .putExtra(ConfigEditActivity.EXTRA_NEW, true));
            }
        });
        top.addView(add);
        root.addView(top, Ui.matchWrap());

        TextView hint = Ui.label(this, "点击一条配置即选中，重启代理后生效。");
        hint.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 4));
        root.addView(hint);

        ScrollView scroll = new ScrollView(this);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listBox);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Ui.applyInsets(root);
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        // 从编辑页回来时重新读取
        refresh();
    }

    private void refresh() {
        listBox.removeAllViews();
        List<ProfileStore.Profile> all = ProfileStore.list(this);
        if (all.isEmpty()) {
            TextView empty = Ui.body(this, "还没有配置，点右上角「新建」或在主界面获取服务器配置。");
            empty.setPadding(Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4), 0);
            listBox.addView(empty);
            return;
        }
        String selected = ProfileStore.getSelectedId(this);
        for (ProfileStore.Profile p : all) listBox.addView(buildRow(p, p.id.equals(selected)));
    }

    private View buildRow(final ProfileStore.Profile p, boolean isSelected) {
        LinearLayout row = Ui.row(this);
        row.setBackgroundResource(isSelected ? R.drawable.bg_card : R.drawable.bg_row);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(Ui.text(this, (isSelected ? "✓ " : "") + p.name, 14.5f,
                Ui.color(this, isSelected ? R.color.accent : R.color.text_primary), true));
        String summary;
        try {
            summary = ConfigStore.summary(ProfileStore.readJson(this, p.id));
        } catch (Throwable t) {
            summary = "读取失败: " + t.getMessage();
        }
        TextView desc = Ui.label(this, summary);
        desc.setPadding(0, Ui.dp(this, 2), 0, 0);
        texts.addView(desc);
        row.addView(texts, Ui.weight(1));

        Button edit = Ui.secondary(this, "编辑");
        edit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(ConfigListActivity.this, ConfigEditActivity.class)
                        .putExtra(ConfigEditActivity.EXTRA_ID, p.id)
                        .putExtra(ConfigEditActivity.EXTRA_NEW, false));
            }
        });
        row.addView(edit);
        Button del = Ui.flat(this, "删除");
        del.setTextColor(Ui.color(this, R.color.danger));
        del.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmDelete(p); }
        });
        row.addView(del);

        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ProfileStore.setSelectedId(ConfigListActivity.this, p.id);
                LogBuffer.add("[cfg] 已选中配置: " + p.name);
                toast("已选中「" + p.name + "」，重启代理后生效");
                refresh();
            }
        });
        LinearLayout.LayoutParams lp = Ui.matchWrap();
        lp.topMargin = Ui.dp(this, 6);
        row.setLayoutParams(lp);
        return row;
    }

    private void confirmDelete(final ProfileStore.Profile p) {
        new AlertDialog.Builder(this)
                .setTitle("删除配置")
                .setMessage("确定删除「" + p.name + "」吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        try {
                            ProfileStore.delete(ConfigListActivity.this, p.id);
                            LogBuffer.add("[cfg] 已删除配置: " + p.name);
                        } catch (Throwable t) {
                            toast("删除失败: " + t.getMessage());
                        }
                        refresh();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
