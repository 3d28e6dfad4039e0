package barcode;

import android.content.DialogInterface;

/**
 * The install dialog's no: only closes the dialog.
 */
public final class NegativeButtonListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is started, and the which argument is ignored.
        dialog.dismiss();
    }
}
