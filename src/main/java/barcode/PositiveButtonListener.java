/*
 * Builds a market details URI from the first package in the integrator's target list and starts a
 * view intent through the integrator's activity; nothing here dismisses the dialog.
 */
package barcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The install dialog's yes: opens the store page of the first scanner app.
 */
public final class PositiveButtonListener implements DialogInterface.OnClickListener {

    public final ScanIntegrator integrator;

    public PositiveButtonListener(ScanIntegrator integrator) {
        this.integrator = integrator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty target list makes get(0) throw IndexOutOfBoundsException.
        String packageName = integrator.targetApplications.get(0);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        integrator.activity.startActivity(intent);
    }
}
