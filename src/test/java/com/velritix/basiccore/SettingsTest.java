/*
 * Robolectric tests for the Settings preference activity: the storage choice list and the static
 * getters that read the screen's keys.
 */
package com.velritix.basiccore;

import static org.junit.Assert.*;

import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void storageListFallsBackToExternalStorageByShortName() {
        // When no other storage is found, the list holds only the external storage directory: its
        // full path as the value and its last path part as the label.
        Settings s = Robolectric.setupActivity(Settings.class);
        ListPreference storage = (ListPreference) s.findPreference("storage");
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertArrayEquals(new CharSequence[] {path}, storage.getEntryValues());
        assertArrayEquals(new CharSequence[] {new File(path).getName()}, storage.getEntries());
    }

    @Test
    public void gettersReadTheScreensKeysWithDefaults() {
        // Built without setup, so no preferences have been stored and each getter returns its
        // default.
        Settings s = Robolectric.buildActivity(Settings.class).get();
        assertTrue(Settings.isAutoInitVariables(s));
        assertEquals("default", Settings.getEditor(s));
        assertFalse(Settings.isRootData(s));
        assertFalse(Settings.isTextToSpeech(s));

        // Changing the preferences on the screen stores them under their keys, and the static
        // getters read those new values.
        s = Robolectric.setupActivity(Settings.class);
        ((CheckBoxPreference) s.findPreference("autoinitvariables")).setChecked(false);
        ((EditTextPreference) s.findPreference("editor")).setText("vi");
        ((CheckBoxPreference) s.findPreference("rootdata")).setChecked(true);
        ((CheckBoxPreference) s.findPreference("texttospeech")).setChecked(true);
        assertFalse(Settings.isAutoInitVariables(s));
        assertEquals("vi", Settings.getEditor(s));
        assertTrue(Settings.isRootData(s));
        assertTrue(Settings.isTextToSpeech(s));
    }
}
