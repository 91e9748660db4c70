/*
 * Click handler that reports button index 2 to the running program. It removes dialog 2 and passes
 * a result to the pending callback if there is one. It then reapplies the screen layout and clears
 * pending state, the last step only while the program is running.
 */
package app.runtime;

import android.content.DialogInterface;

import com.velritix.basiccore.Run;

public class DialogTwoListener implements DialogInterface.OnClickListener {
    public final Run r;

    public DialogTwoListener(Run r) {
        this.r = r;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.r.removeDialog(2);
        Condition condition = Run.pendingCallback;
        if (condition != null) {
            // A numeric callback receives 2.0. Any other callback receives element 2 of
            // dialogButtonVar, and nothing is set when that is null.
            if (condition.isNumeric()) {
                Run.setDialogResult(this.r, 2.0d);
            } else {
                Condition buttons = Run.dialogButtonVar;
                if (buttons != null) {
                    Run.setDialogResult(this.r, buttons.elementAt(2));
                }
            }
        }
        this.r.applyScreenLayout();
        if (Run.running) {
            this.r.clearPending();
        }
    }
}
