/*
 * Dialog button listener that does nothing, so pressing the button only dismisses the dialog.
 */
package app.ui.map;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
