/*
 * Click handler for a dialog button that ends the Run activity by calling finish on the instance
 * it was built with.
 */
package app.runtime;

import android.content.DialogInterface;

import com.velritix.basiccore.Run;

public class DialogExitListener implements DialogInterface.OnClickListener {
    public final Run r;

    public DialogExitListener(Run r) {
        this.r = r;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.r.finish();
    }
}
