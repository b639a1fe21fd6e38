/*
 * Checks ProfileStore against the Robolectric app context: names are trimmed, a blank name becomes
 * 新配置 on create and the id when renamed, and profiles whose file is gone drop out of the list.
 * Deleting moves the selection only when the selected profile goes, and migration of
 * filesDir/config.json happens only when the list is empty and the old file has text.
 */
package com.solsavo.android;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void listSkipsLostFilesAndNamesBlankAfterId() throws Exception {
        assertTrue(ProfileStore.list(ctx).isEmpty());
        ProfileStore.Profile a = ProfileStore.create(ctx, "  甲  ", "{}");
        // A blank name at create is replaced with 新配置.
        ProfileStore.Profile b = ProfileStore.create(ctx, " ", "{}");
        ProfileStore.Profile c = ProfileStore.create(ctx, "丙", "{}");
        assertEquals("甲", a.name);
        assertEquals("新配置", b.name);
        // Renaming to an empty name makes the list show the id as the name.
        ProfileStore.rename(ctx, b.id, "");
        // Removing c's JSON file drops c from the list, although its entry was created.
        assertTrue(new File(ProfileStore.dir(ctx), c.id + ".json").delete());
        List<ProfileStore.Profile> all = ProfileStore.list(ctx);
        assertEquals(2, all.size());
        assertEquals("甲", all.get(0).name);
        assertEquals(b.id, all.get(1).name);
    }

    @Test public void deleteMovesSelectionOnlyWhenSelectedGoes() throws Exception {
        ProfileStore.Profile a = ProfileStore.create(ctx, "a", "{}");
        ProfileStore.Profile b = ProfileStore.create(ctx, "b", "{}");
        ProfileStore.setSelectedId(ctx, b.id);
        // Deleting a profile that is not selected leaves the selection alone.
        ProfileStore.delete(ctx, a.id);
        assertEquals(b.id, ProfileStore.getSelectedId(ctx));
        ProfileStore.Profile c = ProfileStore.create(ctx, "c", "{}");
        ProfileStore.delete(ctx, b.id);
        // Deleting the selected b moves the selection to c, the only one left.
        assertEquals(c.id, ProfileStore.getSelectedId(ctx));
        ProfileStore.delete(ctx, c.id);
        // With no profiles left, both the selected id and its JSON are null.
        assertNull(ProfileStore.getSelectedId(ctx));
        assertNull(ProfileStore.selectedJson(ctx));
    }

    @Test public void migrationOnlyWhenListEmptyAndOldFileHasText() throws Exception {
        File old = new File(ctx.getFilesDir(), "config.json");
        // An empty old file is not migrated.
        ProfileStore.writeText(old, "");
        ProfileStore.ensureMigrated(ctx);
        assertTrue(ProfileStore.list(ctx).isEmpty());
        ProfileStore.create(ctx, "现有", "{}");
        // The old file has text now, but the list is no longer empty, so it is still not migrated.
        ProfileStore.writeText(old, "{\"old\":1}");
        ProfileStore.ensureMigrated(ctx);
        assertEquals(1, ProfileStore.list(ctx).size());
    }
}
