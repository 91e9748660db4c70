/*
 * Handles a pick in list dialog 4, which is removed first. Positions 0 to 2 each stop the program.
 * Position 0 then opens the current file in an external editor, position 2 only finishes, and
 * position 1 sets stopRequested and reloads instead of finishing.
 */
package app.runtime;

import android.view.View;
import android.widget.AdapterView;

import com.velritix.basiccore.Run;

public class MenuItemClickListener implements AdapterView.OnItemClickListener {
    public final Run r;

    public MenuItemClickListener(Run r) {
        this.r = r;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.r.removeDialog(4);
        if (position != 0) {
            if (position == 1) {
                Run.stopRunning(this.r);
                Run.stopRequested = true;
                this.r.resetAndLoad();
                return;
            }
            // Any other position only closes the menu, and the program keeps running.
            if (position != 2) {
                return;
            }
            Run.stopRunning(this.r);
        } else {
            Run.stopRunning(this.r);
            this.r.openInExternalEditor(Run.currentFilePath, -1);
        }
        this.r.finish();
    }
}
