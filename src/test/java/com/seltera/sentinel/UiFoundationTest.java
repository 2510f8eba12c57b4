/*
 * The shared foundation: the theme switch and the string settings store.
 */
package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiFoundationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void backToDark() {
        ThemeManager.setTheme(app, 0);
    }

    @Test
    public void themeSwitchRestylesWhatIsBuiltAfterItAndIsKept() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView oldTitle = MainActivityTest.findText(activity.getWindow().getDecorView(), "网优大师 ▾");
        int darkColor = oldTitle.getCurrentTextColor();
        assertTrue(ThemeManager.isDarkTheme());
        activity.onSubTabSelected(1);
        String page = activity.currentPageHint();

        // Settings → 外观 → 浅色
        activity.showSettingsDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        MainActivityTest.findText(dialog.getWindow().getDecorView(), "浅色").performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertFalse(ThemeManager.isDarkTheme());
        // The views are rebuilt on the same page.
        assertEquals(1, activity.pageIndex);
        assertEquals(page, activity.currentPageHint());
        TextView newTitle = MainActivityTest.findText(activity.getWindow().getDecorView(), "网优大师 ▾");
        assertNotNull(newTitle);
        assertEquals(UiFactory.TEXT_PRIMARY, newTitle.getCurrentTextColor());
        assertNotEquals(darkColor, newTitle.getCurrentTextColor());
        // A view built before the switch keeps its colours; the rebuilt screen replaced it.
        assertEquals(darkColor, oldTitle.getCurrentTextColor());

        // The choice is stored: the next start builds with the light palette again.
        UiFactory.setDarkMode(true);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(ThemeManager.isDarkTheme());
        assertEquals(newTitle.getCurrentTextColor(),
                MainActivityTest.findText(again.getWindow().getDecorView(), "网优大师 ▾").getCurrentTextColor());
    }

    @Test
    public void valueStoredAsStringReadsBackThroughGetInt() {
        // SameWindowToggleListener / WindowOptionClickListener write strings, ComparePage reads ints.
        ConfigPrefs.putString2(app, "cmp.win", "300000");
        assertEquals(300000, Prefs.getInt(app, "cmp.win", 60000));
        assertEquals("300000", Prefs.get(app, "cmp.win", null));
        // Missing or not a number: the caller's default.
        assertEquals(60, ConfigPrefs.getInt(app, "ai.dur", 60));
        Prefs.put(app, "ai.dur", "abc");
        assertEquals(60, ConfigPrefs.getInt(app, "ai.dur", 60));
    }
}
