/*
 * Edits one profile's name and config JSON, either a new profile seeded from the default template
 * or an existing one looked up by the id passed in the intent. onCreate reads the extras before
 * buildLayout, because the title depends on isNew, and load runs only after the fields exist.
 * Saving checks for a non-empty name and body and then runs ConfigStore.validate. A validation
 * error opens a dialog whose confirm button re-enters save with validation skipped. A new profile
 * is created and made the selected one, while an existing one has its JSON updated and is then
 * renamed. The activity closes only when saving succeeds.
 */
package com.solsavo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Full-page editor for a single profile: a “配置名称” field plus a large, scrollable
 * multi-line JSON area.
 *
 * Saving runs ConfigStore.validate first; if 校验未通过 the user may still choose to
 * save anyway. Saves write config.json via ProfileStore.
 */
public class ConfigEditActivity extends Activity {

    /**
     * Intent extra keys: the id of the profile to edit, and a flag for creating a new profile.
     */
    public static final String EXTRA_ID = "profile_id";
    public static final String EXTRA_NEW = "is_new";

    private String profileId;
    private boolean isNew;
    private EditText nameEdit;
    private EditText jsonEdit;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileId = getIntent().getStringExtra(EXTRA_ID);
        // Without an explicit flag, a missing id means new. No extras at all gives isNew true, and
        // an id alone gives false.
        isNew = getIntent().getBooleanExtra(EXTRA_NEW, profileId == null);
        setContentView(buildLayout());
        load();
    }

    private View buildLayout() {
        LinearLayout root = Ui.page(this);

        /* top bar */
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(android.view.Gravity.CENTER_VERTICAL);

        Button cancel = Ui.flat(this, "‹ 取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            // Cancel closes without writing anything.
            @Override public void onClick(View v) { finish(); }
        });
        top.addView(cancel);

        top.addView(Ui.text(this, isNew ? "新建配置" : "编辑配置", 17,
                Ui.color(this, R.color.text_primary), true), Ui.weight(1));

        Button save = Ui.flat(this, "保存");
        save.setTextSize(14.5f);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { save(false); }
        });
        top.addView(save);
        root.addView(top, Ui.matchWrap());

        /* name row */
        nameEdit = new EditText(this);
        nameEdit.setHint("配置名称");
        nameEdit.setSingleLine(true);
        nameEdit.setTextSize(14f);
        nameEdit.setTextColor(Ui.color(this, R.color.text_primary));
        nameEdit.setHintTextColor(Ui.color(this, R.color.text_secondary));
        nameEdit.setBackgroundResource(R.drawable.bg_log);
        nameEdit.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams nlp = Ui.matchWrap();
        nlp.topMargin = Ui.dp(this, 8);
        root.addView(nameEdit, nlp);

        TextView sect = Ui.section(this, "config.json");
        LinearLayout.LayoutParams slp = Ui.matchWrap();
        slp.topMargin = Ui.dp(this, 12);
        root.addView(sect, slp);

        /* large scrollable JSON editor — weight fills the remaining height */
        jsonEdit = new EditText(this);
        jsonEdit.setGravity(Gravity.TOP | Gravity.START);
        jsonEdit.setTextSize(11.5f);
        jsonEdit.setTypeface(Typeface.MONOSPACE);
        jsonEdit.setTextColor(Ui.color(this, R.color.log_text));
        jsonEdit.setBackgroundResource(R.drawable.bg_log);
        jsonEdit.setPadding(Ui.dp(this, 10), Ui.dp(this, 10),
                Ui.dp(this, 10), Ui.dp(this, 10));
        // Multi-line text with suggestions turned off, so the keyboard does not autocorrect JSON
        // keys and values.
        jsonEdit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Height 0 with weight 1 makes the JSON field fill all the height left under the name
        // field and the section header.
        LinearLayout.LayoutParams jlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        jlp.topMargin = Ui.dp(this, 6);
        root.addView(jsonEdit, jlp);

        Ui.applyInsets(root);
        return root;
    }

    private void load() {
        if (isNew) {
            nameEdit.setText("新配置");
            jsonEdit.setText(ProfileStore.defaultTemplate(this));
            return;
        }
        try {
            String name = null;
            // Linear scan with no break. If ids repeat, the last match wins, and an unknown id
            // leaves name null.
            for (ProfileStore.Profile p : ProfileStore.list(this)) {
                if (p.id.equals(profileId)) name = p.name;
            }
            // Falls back to a generic name when the id is not in the list. The JSON read below may
            // still throw; that failure is shown as a toast and leaves the fields as already set.
            nameEdit.setText(name == null ? "配置" : name);
            jsonEdit.setText(ProfileStore.readJson(this, profileId));
        } catch (Throwable t) {
            toast("读取失败: " + t.getMessage());
        }
    }

    private void save(boolean skipValidation) {
        // Only the name is trimmed for storage. The JSON is saved exactly as typed, and trimming
        // is used only for the emptiness check.
        String name = nameEdit.getText().toString().trim();
        String json = jsonEdit.getText().toString();
        if (name.isEmpty()) { toast("请填写配置名称"); return; }
        if (json.trim().isEmpty()) { toast("配置内容为空"); return; }

        String err = ConfigStore.validate(json);
        // skipValidation is true only on the re-entry from the dialog's confirm button, so the
        // error is shown once and can then be overridden.
        if (err != null && !skipValidation) {
            new AlertDialog.Builder(this)
                    .setTitle("JSON 校验未通过")
                    .setMessage(err + "\n\n仍然保存吗？")
                    .setPositiveButton("仍然保存", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { save(true); }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            // Returns at once. The dialog calls back asynchronously, and its cancel button leaves
            // the editor open with the text intact.
            return;
        }
        try {
            if (isNew) {
                ProfileStore.Profile p = ProfileStore.create(this, name, json);
                // A newly created profile becomes the selected one.
                ProfileStore.setSelectedId(this, p.id);
                LogBuffer.add("[cfg] 已创建配置: " + name);
            } else {
                // The JSON is written before the rename. If rename throws, the new JSON is already
                // stored and the toast reports the failure.
                ProfileStore.updateJson(this, profileId, json);
                ProfileStore.rename(this, profileId, name);
                LogBuffer.add("[cfg] 已保存配置: " + name);
            }
            toast("已保存，重启代理后生效");
            // finish runs only on success; on failure the editor stays open with the user's text
            // intact.
            finish();
        } catch (Throwable t) {
            toast("保存失败: " + t.getMessage());
        }
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
}
