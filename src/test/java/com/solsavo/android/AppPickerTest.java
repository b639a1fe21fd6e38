/*
 * Drives AppPickerActivity under Robolectric with two packages registered on the shadow package
 * manager and a saved selection naming a package that is not installed. The test checks row order
 * and row text, ticks one row, reads the counter line, then presses back and reads what
 * VpnProxyService stored. install registers each package, and findList reaches the ListView by
 * climbing from the counter text to the page that holds it.
 */
package com.solsavo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppPickerTest {

    /**
     * Registers a package with Robolectric's shadow package manager; nonLocalizedLabel gives it a
     * label without any string resource.
     */
    static void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    @Test public void listsAppsByLabelAndSavesTicks() {
        install("org.example.zeta", "zeta");
        install("org.example.alpha", "Alpha");
        // Saves a package that is not installed, so the final assertion also shows that saving
        // keeps only ticks on listed apps.
        VpnProxyService.setSelectedApps(RuntimeEnvironment.getApplication(), Collections.singleton("gone.app"));
        ActivityController<AppPickerActivity> c = Robolectric.buildActivity(AppPickerActivity.class).setup();
        AppPickerActivity a = c.get();
        ListView list = findList(a);
        // Both packages are listed, and gone.app gets no row.
        assertEquals(2, list.getAdapter().getCount());
        CheckBox first = (CheckBox) list.getAdapter().getView(0, null, list);
        CheckBox second = (CheckBox) list.getAdapter().getView(1, null, list);
        // Alpha comes first although it was installed second, so rows follow the label and not the
        // install order.
        assertEquals("Alpha\norg.example.alpha", first.getText().toString());
        assertEquals("zeta\norg.example.zeta", second.getText().toString());
        second.setChecked(true);
        // The counter reads 1 of 2 after one tick, so the stale gone.app is not counted.
        assertNotNull(Fixtures.find(a, "已选 1 个应用 / 共 2 个"));
        // Back both finishes the screen and saves the ticks.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Collections.singleton("org.example.zeta"), VpnProxyService.getSelectedApps(a));
    }

    private static ListView findList(AppPickerActivity a) {
        // find matches by prefix, so "已选" reaches the counter line, and its parent is the page
        // that also holds the list.
        android.view.ViewGroup page = (android.view.ViewGroup) Fixtures.find(a, "已选").getParent();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof ListView) return (ListView) page.getChildAt(i);
        }
        throw new AssertionError("no list");
    }
}
