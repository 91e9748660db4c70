package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.evtetra.barm.AutoRun;
import com.evtetra.barm.R;
import com.velritix.basiccore.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Stand-in for the phone: starts the app in the Robolectric host as a phone would. It launches
 * AutoRun, follows the Intent that AutoRun starts to Run, lets the program run, prints the Run
 * screen's text and any dialog shown, and presses the dialog button named by -Dpress=LABEL.
 * Start it with: mvn -q test -Dtest=Phone -Dpress=Yes
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_NEGATIVE};

    @Test
    public void start() {
        AutoRun launcher = Robolectric.buildActivity(AutoRun.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            System.out.println("AutoRun started nothing");
            return;
        }
        Run run = Robolectric.buildActivity(Run.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(run);
        String press = System.getProperty("press");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (press == null || dialog == null || !dialog.isShowing()) {
            return;
        }
        for (int which : BUTTONS) {
            Button button = dialog.getButton(which);
            if (button != null && press.contentEquals(button.getText())) {
                System.out.println("[pressed " + press + "]");
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                show(run);
                return;
            }
        }
        System.out.println("[no button " + press + "]");
    }

    private static void show(Run run) {
        System.out.println("---- Run screen ----");
        System.out.print(((TextView) run.findViewById(R.id.run_output)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog: " + shadowOf(dialog).getMessage());
            for (int which : BUTTONS) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
        }
    }
}
