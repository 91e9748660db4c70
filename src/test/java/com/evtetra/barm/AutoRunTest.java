/*
 * Tests AutoRun, the start activity that copies the raw data resource to BarM/data.zip in the
 * app's files folder when version.dat is missing or older, and then records the version. It then
 * starts Run with a bundle naming the base folder, the zip (only when it was copied), the storage
 * settings and the program's lines, and finishes itself. If the base folder cannot be made, it
 * shows a storage dialog instead, and the dialog's button finishes the activity.
 */
package com.evtetra.barm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.velritix.basiccore.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutoRunTest {

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next start and
     * checks that it targets Run.
     */
    private static Bundle started(AutoRun autoRun) {
        Intent intent = shadowOf(autoRun).getNextStartedActivity();
        assertEquals(Run.class.getName(), intent.getComponent().getClassName());
        return intent.getBundleExtra("com.velritix.basic.EXECUTABLE");
    }

    @Test
    public void firstStartCopiesDataAndStartsRunWithTheProgram() throws Exception {
        AutoRun autoRun = Robolectric.buildActivity(AutoRun.class).setup().get();
        File base = new File(autoRun.getFilesDir(), "BarM");
        byte[] zip = Files.readAllBytes(new File(base, "data.zip").toPath());
        // The buffer has one byte to spare, so a read that returns zip.length shows the resource
        // is the same size as the copied file.
        byte[] raw = new byte[zip.length + 1];
        assertEquals(zip.length, autoRun.getResources().openRawResource(R.raw.data).read(raw));
        assertEquals("1", new String(Files.readAllBytes(new File(autoRun.getFilesDir(), "version.dat").toPath())).trim());

        Bundle b = started(autoRun);
        assertEquals("BarM", b.getString("base_dir_name"));
        assertEquals("data.zip", b.getString("data_zip_name"));
        assertFalse(b.getBoolean("confirm_exit", true));
        assertTrue(b.getBoolean("use_internal_storage"));
        assertEquals("PRINT \"Hello from BarM\"", b.getStringArray("icode")[0]);
        // Starting Run also leaves Run.stopRequested set and AutoRun finishing.
        assertTrue(Run.stopRequested);
        assertTrue(autoRun.isFinishing());
    }

    @Test
    public void sameVersionCopiesNothingAndStillStartsRun() throws Exception {
        AutoRun first = Robolectric.buildActivity(AutoRun.class).setup().get();
        File zip = new File(first.getFilesDir(), "BarM/data.zip");
        // Deleting the copy and starting again with the same version shows that nothing is copied
        // and data_zip_name is absent, while the program lines are unchanged.
        assertTrue(zip.delete());

        AutoRun again = Robolectric.buildActivity(AutoRun.class).setup().get();
        Bundle b = started(again);
        assertFalse(zip.exists());
        assertNull(b.getString("data_zip_name"));
        assertEquals(Arrays.asList(started(first).getStringArray("icode")), Arrays.asList(b.getStringArray("icode")));

        // An older version.dat is an update: data.zip is copied again.
        FileWriter w = new FileWriter(again.getVersionPath());
        w.write("0\r\n");
        w.close();
        // With version "0" on record, the zip is copied again and named in the bundle.
        Bundle updated = started(Robolectric.buildActivity(AutoRun.class).setup().get());
        assertEquals("data.zip", updated.getString("data_zip_name"));
        assertTrue(zip.exists());

        // An update that finds data.zip in place keeps it and still starts Run.
        w = new FileWriter(again.getVersionPath());
        w.write("0\r\n");
        w.close();
        assertEquals("data.zip", started(Robolectric.buildActivity(AutoRun.class).setup().get()).getString("data_zip_name"));
    }

    @Test
    public void baseFolderThatCannotBeMadeShowsTheStorageDialog() throws Exception {
        File files = Robolectric.buildActivity(AutoRun.class).get().getFilesDir();
        files.mkdirs();
        // A plain file called BarM keeps the base folder from being made.
        assertTrue(new File(files, "BarM").createNewFile());

        AutoRun autoRun = Robolectric.buildActivity(AutoRun.class).setup().get();
        // No Run is started; the dialog waits, and only its positive button makes the activity
        // finish.
        assertNull(shadowOf(autoRun).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(autoRun.getString(R.string.storage_problem), shadowOf(dialog).getTitle().toString());
        assertEquals(autoRun.getString(R.string.error_create_directory), shadowOf(dialog).getMessage().toString());
        assertFalse(autoRun.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(autoRun.isFinishing());
    }
}
