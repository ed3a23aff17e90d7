/*
 * Drives the settings screen the way a user reaches it, from MainActivity's menu, and checks both
 * the stored preference and what MainActivity lists afterwards; LanguageLoader is also called
 * directly. Each UI test installs packages, starts MainActivity and waits for its rows through the
 * AppTestBase helpers before opening settings. The choices travel between activities only through
 * SharedPreferenceManager's shared instance, so the tests read them back there.
 */
package com.dortavik.apkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.dortavik.apkmanager.model.Constants;
import com.dortavik.apkmanager.model.LanguageLoader;
import com.dortavik.apkmanager.model.SharedPreferenceManager;
import com.dortavik.apkmanager.ui.activities.MainActivity;
import com.dortavik.apkmanager.ui.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Jobs 9 and 10, from MainActivity's settings item, and LanguageLoader's branches. */
public class SettingsTest extends AppTestBase {

    /**
     * Robolectric only records the intent the menu click started, so this takes that intent,
     * checks that it targets SettingsActivity and builds the activity from it with setup, which
     * brings it to the resumed state.
     */
    private SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void choosingALanguageRestartsTheAppInIt() throws Exception {
        install("com.example.sys", "Alpha Sys", "1.0", true, true, 100);
        MainActivity main = startMain(null).get();
        waitForRows(main, "Alpha Sys");
        SettingsActivity settings = openSettings(main);
        ListPreference language = (ListPreference) settings.findPreference("pref_app_language");
        assertEquals("0", language.getValue());

        // Opening the preference shows its list dialog, and the latest shadow dialog is that list,
        // so the click at ARABIC_LANG_INDEX picks the Arabic entry.
        language.performClick(settings.getPreferenceScreen());
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, Constants.ARABIC_LANG_INDEX, 0);
        language.getDialog().dismiss(); // posted by the preference to a decor view the host never runs
        // The restart intent is only checked once settings has begun finishing.
        waitFor(settings::isFinishing);
        // The chosen list entry is stored as selection 2, the value the loader test below maps to
        // "ar".
        assertEquals(2, SharedPreferenceManager.getInstance(app).getInt(Constants.SELECTED_LANG, -1));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity arabic = startMain(restart).get();
        assertTrue(waitForRows(arabic, "Alpha Sys").contains("النظام | Alpha Sys | الحجم: 1 ك.ب | الإصدار: 1.0"));
    }

    @Test
    public void showingHiddenAppsListsPackagesWithoutLauncher() throws Exception {
        install("com.example.sys", "Alpha Sys", "1.0", true, true, 100);
        install("com.example.hidden", "Hidden Svc", "1", false, false, 100);
        ActivityController<MainActivity> main = startMain(null);
        assertFalse(waitForRows(main.get(), "Alpha Sys").toString().contains("Hidden Svc"));

        // The first pass turns the option on and the second turns it back off, so each pass
        // expects the checkbox to still show the previous pass's state.
        for (boolean show : new boolean[] {true, false}) {
            SettingsActivity settings = openSettings(main.get());
            CheckBoxPreference hidden = (CheckBoxPreference) settings.findPreference("showHiddenApps");
            assertEquals(!show, hidden.isChecked());
            hidden.performClick(settings.getPreferenceScreen());
            assertEquals(show, SharedPreferenceManager.getInstance(app).getBoolean(Constants.SHOW_HIDDEN_APPS));
            // The row check below relies on MainActivity re-reading the setting when it resumes.
            main.pause().resume();
            List<String> rows = waitForRows(main.get(), "Alpha Sys");
            assertEquals(show, rows.toString().contains("Hidden Svc"));
        }
    }

    @Test
    public void languageLoaderAppliesTheStoredChoice() {
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance(app);
        List<String> loaded = new ArrayList<String>();
        Locale.setDefault(new Locale("es"));
        LanguageLoader.loadLang(app);
        // Before any choice is stored, the first load records the system language "es" under
        // SYSTEM_LANG, which gives "eses".
        loaded.add(Locale.getDefault().getLanguage() + prefs.getString(Constants.SYSTEM_LANG, null));
        // Choices 1, 2 and 3 give en, ar and es; 0 brings back the recorded system language, es.
        for (int choice : new int[] {1, 2, 3, 0}) {
            prefs.putInt(Constants.SELECTED_LANG, choice);
            LanguageLoader.loadLang(app);
            loaded.add(app.getResources().getConfiguration().locale.getLanguage());
        }
        assertEquals("[eses, en, ar, es, es]", loaded.toString());
    }
}
