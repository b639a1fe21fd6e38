/*
 * Exercises ConfigListActivity and ConfigEditActivity under Robolectric against ProfileStore. The
 * list tests cover the ✓ mark on the selected profile, the per-row summary, selecting by tap,
 * deleting the selected profile and opening the editor for a new one. The editor tests cover the
 * default template, the blank-name toast, the dialog shown for invalid JSON and saving over an
 * existing profile. Each screen is found through view text, and main-looper work is run before any
 * state is read that a dialog button changes.
 */
package com.solsavo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {

    @Test public void listMarksSelectedSelectsOnTapAndReselectsOnDelete() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // 甲 is created and selected; 乙 is only created, so 甲 alone is ticked at first.
        ProfileStore.Profile a = Fixtures.select(ctx, "甲", Fixtures.coreConfig(1081));
        ProfileStore.Profile b = ProfileStore.create(ctx, "乙", ProfileStore.defaultTemplate(ctx));
        ConfigListActivity screen = Robolectric.buildActivity(ConfigListActivity.class).setup().get();
        assertNotNull(Fixtures.find(screen, "✓ 甲"));
        // The summary of the socks-plus-freedom config names no protocol or server, only the local
        // port 1081.
        assertNotNull(Fixtures.find(screen, "未填写服务器 · 本地 :1081"));
        // The default template summarises as VLESS with no server, port 443 and local port 1080.
        assertNotNull(Fixtures.find(screen, "VLESS · 未填写服务器:443 · 本地 :1080"));

        // tap climbs from the name text to the first view with a click listener, here the row.
        Fixtures.tap(screen, "乙");
        assertEquals(b.id, ProfileStore.getSelectedId(ctx));
        assertNotNull(Fixtures.find(screen, "✓ 乙"));

        // 删除选中的「乙」：按 ProfileStore 的规则改选第一条
        TextView name = (TextView) Fixtures.find(screen, "✓ 乙");
        // The name's grandparent is the row, and its last child is the delete control.
        android.view.ViewGroup row = (android.view.ViewGroup) name.getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted, so the store and the list are both updated
        // before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Deleting the selected 乙 moves the selection to 甲, the only one left.
        assertEquals(a.id, ProfileStore.getSelectedId(ctx));
        assertEquals(1, ProfileStore.list(ctx).size());
        assertNotNull(Fixtures.find(screen, "✓ 甲"));
    }

    @Test public void listNewOpensEditorForNewProfile() {
        ConfigListActivity screen = Robolectric.buildActivity(ConfigListActivity.class).setup().get();
        Fixtures.tap(screen, "新建");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConfigEditActivity.class.getName(), next.getComponent().getClassName());
        // A new profile is requested through EXTRA_NEW, with no EXTRA_ID.
        assertTrue(next.getBooleanExtra(ConfigEditActivity.EXTRA_NEW, false));
    }

    @Test public void editorCreatesFromTemplateAndChecksInput() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        ActivityController<ConfigEditActivity> c = Robolectric.buildActivity(ConfigEditActivity.class).setup();
        ConfigEditActivity editor = c.get();
        // Found by prefix: the name field holds 新配置 and the JSON field starts with "{".
        EditText name = (EditText) Fixtures.find(editor, "新配置");
        EditText json = (EditText) Fixtures.find(editor, "{");
        assertEquals(ProfileStore.defaultTemplate(ctx), json.getText().toString());

        // A name of only spaces is refused with a toast, and nothing is stored.
        name.setText("  ");
        Fixtures.tap(editor, "保存");
        assertEquals("请填写配置名称", ShadowToast.getTextOfLatestToast());
        assertTrue(ProfileStore.list(ctx).isEmpty());

        name.setText("我的");
        json.setText("{ broken");
        Fixtures.tap(editor, "保存");
        // Invalid JSON does not save at once but shows a check dialog, and the store stays empty
        // while it is open.
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(check.isShowing());
        assertTrue(ProfileStore.list(ctx).isEmpty());
        // The positive button saves the text unchanged, selects the new profile and closes the
        // editor.
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<ProfileStore.Profile> all = ProfileStore.list(ctx);
        assertEquals("我的", all.get(0).name);
        assertEquals(all.get(0).id, ProfileStore.getSelectedId(ctx));
        assertEquals("{ broken", ProfileStore.selectedJson(ctx));
        assertTrue(editor.isFinishing());
    }

    @Test public void editorSavesExistingProfile() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        ProfileStore.Profile p = ProfileStore.create(ctx, "旧名", Fixtures.coreConfig(1082));
        // EXTRA_ID opens an existing profile for editing instead of a new one.
        Intent edit = new Intent(ctx, ConfigEditActivity.class).putExtra(ConfigEditActivity.EXTRA_ID, p.id);
        ConfigEditActivity editor = Robolectric.buildActivity(ConfigEditActivity.class, edit).setup().get();
        ((EditText) Fixtures.find(editor, "旧名")).setText("新名");
        ((EditText) Fixtures.find(editor, "{")).setText(Fixtures.coreConfig(1083));
        Fixtures.tap(editor, "保存");
        assertEquals("新名", ProfileStore.list(ctx).get(0).name);
        // Saving keeps the same id and replaces both the name and the JSON.
        assertEquals(Fixtures.coreConfig(1083), ProfileStore.readJson(ctx, p.id));
    }
}
