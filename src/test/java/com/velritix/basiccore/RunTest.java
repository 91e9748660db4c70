/*
 * Robolectric tests for the Run activity, which runs a BASIC-like program. start packs the program
 * lines and options into a Bundle under the EXECUTABLE extra, builds Run and idles the main
 * looper, so the program runs until it ends or waits on a dialog. screen reads the output view,
 * and press clicks a dialog button and idles so the program resumes. The tests also read static
 * fields of Run (running, errorCode, currentFilePath, usbConnections), so a test that sets one
 * clears it again for the tests that follow.
 */
package com.velritix.basiccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import app.runtime.UsbSerialPort;

import com.evtetra.barm.AutoRun;
import com.evtetra.barm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RunTest {

    /**
     * The lines go under "icode", the files go to the internal folder "BarM", and confirmExit
     * decides whether back asks before leaving.
     */
    private static Run start(boolean confirmExit, String... lines) {
        Bundle b = new Bundle();
        b.putStringArray("icode", lines);
        b.putString("base_dir_name", "BarM");
        b.putBoolean("use_internal_storage", true);
        b.putBoolean("confirm_exit", confirmExit);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Run.class);
        intent.putExtra("com.velritix.basic.EXECUTABLE", b);
        Run run = Robolectric.buildActivity(Run.class, intent).setup().get();
        // Idling runs the queued program steps, so the output is on screen before any assertion.
        idle();
        return run;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String screen(Run run) {
        return ((TextView) run.findViewById(R.id.run_output)).getText().toString();
    }

    /**
     * which is one of the DialogInterface BUTTON constants; idling afterwards lets the program
     * continue past the dialog.
     */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    @Test
    public void launchRunsTheBundledProgramThroughItsDialog() {
        // The launcher only starts Run, so the test follows the Intent it started.
        AutoRun autoRun = Robolectric.buildActivity(AutoRun.class).setup().get();
        Intent next = shadowOf(autoRun).getNextStartedActivity();
        Run run = Robolectric.buildActivity(Run.class, next).setup().get();
        idle();
        // The bundled data is expected under filesDir/BarM, with the csv file in its subfolder and
        // no data.zip left behind.
        File base = new File(run.getFilesDir(), "BarM");
        assertTrue(new File(base, "sub/numbers.csv").isFile());
        assertFalse(new File(base, "data.zip").exists());

        assertEquals("Hello from BarM\n", screen(run));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shall we count?", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // While the dialog waits for an answer, the program counts as still running.
        assertTrue(Run.running);

        // The neutral button is labelled "No". Pressing it resumes the program, which prints its
        // last two lines and ends.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());
        assertEquals("Hello from BarM\nYou chose No\nn * 2 = 6\n", screen(run));
        assertFalse(Run.running);
    }

    @Test
    public void expressionsFollowPrecedenceAndTypes() {
        // Traced: 1+2*3-(-4)/2 = 1+6+2 = 9, the empty line prints nothing, 9=9 and 2<=2 both give
        // 1, so & gives 1, and 6|1 = 7. 7/2 divides to 3.5 and joins the string as "a3.5". The
        // comparisons give 1 or 0. Unset u reads as 0 and unset v$ as empty text, and END stops
        // before the last PRINT.
        Run run = start(false,
                "PRINT 1 + 2 * 3 - -4 / 2",
                "",
                "PRINT (1 + 2) * 3 = 9 & 2 <= 2",
                "x = 6 | 1",
                "PRINT x",
                "PRINT \"a\" + 7 / 2",
                "PRINT \"abc\" < \"abd\"",
                "PRINT 3 <> 3",
                "PRINT 2 >= 3",
                "PRINT 3 > 2",
                "PRINT u + 1",
                "PRINT v$ + \"!\"",
                "END",
                "PRINT \"not reached\"");
        assertEquals("9\n1\n7\na3.5\n1\n0\n0\n1\n1\n!\n", screen(run));
        assertFalse(Run.running);
    }

    @Test
    public void arraysAndDialogResultsByIndexOrLabel() {
        // DIALOG shows b$ as buttons. A numeric target such as r receives the index pressed, and a
        // string target such as s$ receives the label. Positive gives r = 0, so n[0] + n[1] = 0 +
        // 40. Negative gives "two".
        Run run = start(false,
                "DIM b$[3]",
                "b$[0] = \"zero\"",
                "b$[1] = \"one\"",
                "b$[2] = \"two\"",
                "DIALOG \"pick\", b$[], r",
                "DIALOG \"again\", b$[], s$",
                "DIM n[2]",
                "n[1] = r + 40",
                "PRINT n[0] + n[1]",
                "PRINT s$");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("40\ntwo\n", screen(run));
    }

    @Test
    public void errorsEndTheRunWithTheirMessage() {
        // In each row the lines come first and the last entry names the expected error string. DIM
        // a[2] allows indexes 0 and 1, and 3000000000 is above the int maximum 2147483647.
        String[][] programs = {
                {"GOTO 10", "err_syntax"},
                {"DIM a[2]", "a[2] = 1", "err_index"},
                {"x$ = 1", "err_type"},
                {"PRINT \"a\" * 2", "err_type"},
                {"DIM a[3000000000]", "err_intrange"},
                {"DIM a[1]", "DIALOG \"m\", q[], r", "err_unknownvariable"},
        };
        for (String[] p : programs) {
            String[] lines = new String[p.length];
            // The name slot is replaced by PRINT "after", which must never appear, because an
            // error ends the run.
            System.arraycopy(p, 0, lines, 0, p.length - 1);
            lines[p.length - 1] = "PRINT \"after\"";
            Run run = start(false, lines);
            // The resource is looked up by name, so both the screen text and Run.errorCode can be
            // compared against the same id.
            int id = run.getResources().getIdentifier(p[p.length - 1], "string", run.getPackageName());
            assertTrue(p[0], screen(run).startsWith(run.getString(id)));
            assertFalse(screen(run).contains("after"));
            assertEquals(id, Run.errorCode);
        }

        Context context = RuntimeEnvironment.getApplication();
        // With automatic initialisation off, reading an unset variable is an error that names the
        // variable after a colon.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoinitvariables", false).commit();
        Run run = start(false, "PRINT y");
        assertEquals(run.getString(R.string.err_unknownvariable) + ": y\n", screen(run));
    }

    @Test
    public void menuRestartsEditsAndExits() {
        Run run = start(false, "PRINT \"once\"");
        // Without a menu key the list opens from the action bar's options menu
        RoboMenu options = new RoboMenu(run);
        // Without a menu key, the options menu has a single item, which opens the same three-entry
        // list as the menu key.
        assertTrue(run.onCreateOptionsMenu(options));
        assertEquals(1, options.size());
        assertTrue(run.onOptionsItemSelected(options.getItem(0)));
        ListView list = menu();
        assertEquals(3, list.getCount());
        ((TextView) run.findViewById(R.id.run_output)).setText("");
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals("once\n", screen(run));
        assertFalse(run.isFinishing());

        File file = new File(run.getFilesDir(), "prog.bas");
        // Entry 0 sends this path as the data of an ACTION_EDIT Intent and finishes Run. The
        // static is reset afterwards so later tests start without it.
        Run.currentFilePath = file.getPath();
        run.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        shadowOf(menu()).performItemClick(0);
        Intent edit = shadowOf(run).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(file.getPath(), edit.getData().getPath());
        assertTrue(run.isFinishing());
        Run.currentFilePath = null;

        run = start(false, "PRINT 1");
        run.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        // Entry 2 only finishes the activity.
        shadowOf(menu()).performItemClick(2);
        assertTrue(run.isFinishing());
    }

    private static ListView menu() {
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void backKeyFinishesOrAsksFirst() {
        Run run = start(false, "PRINT 1");
        // With confirm_exit false, back finishes at once. With it true, back shows the
        // confirm_exit message and waits for the positive button.
        run.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(run.isFinishing());

        run = start(true, "PRINT 1");
        run.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(run.isFinishing());
        assertEquals(run.getString(R.string.confirm_exit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.isFinishing());
    }

    @Test
    public void usbPermissionOpensThePortOrLeavesTheDenial() throws Exception {
        Run run = start(false, "PRINT 1");
        UsbManager usb = run.getSystemService(UsbManager.class);
        // The device's serial reader returns "42", matching the serial given to the builder.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 2, 0, 0,
                "maker", "board", "1.0", new UsbConfiguration[0], "42", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "42";
                    }
                });
        // The true flag grants the app permission for this device in the shadow UsbManager.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // deviceName tells the permission receiver which device to open.
        run.deviceName = device.getDeviceName();
        Intent granted = new Intent("com.velritix.basiccore.USB_SERIAL_PERMISSION").putExtra("permission", true);
        run.sendBroadcast(granted);
        idle();
        UsbSerialPort port = Run.usbConnections[0];
        // The port opens off the main thread, so the test polls for up to 100 times 20 ms, two
        // seconds in all.
        for (int i = 0; i < 100 && port.connection == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(port.connection);

        // Without the permission extra, the broadcast counts as a denial and leaves "Permission
        // Denied " on the port of channel 1.
        run.usbChannel = 1;
        run.sendBroadcast(new Intent("com.velritix.basiccore.USB_SERIAL_PERMISSION"));
        idle();
        assertEquals("Permission Denied ", Run.usbConnections[1].errorMessage);
    }
}
