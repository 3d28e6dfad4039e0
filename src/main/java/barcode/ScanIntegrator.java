package barcode;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a barcode scan needs: the activity that starts it, the install dialog's texts, the scanner
 * apps to try in order and extras for the scan intent.
 */
public final class ScanIntegrator {

    /** The scanner's barcode format names, as SCAN_FORMATS takes them. */
    public static final Collection<String> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(
            "UPC_A", "UPC_E", "EAN_8", "EAN_13", "CODE_39", "CODE_93", "CODE_128", "ITF", "RSS_14",
            "RSS_EXPANDED", "QR_CODE", "DATA_MATRIX", "PDF_417", "AZTEC", "CODABAR", "MAXICODE"));

    /** Packages of the barcode scanner apps that answer com.google.zxing.client.android.SCAN. */
    public static final List<String> KNOWN_TARGETS = Collections.unmodifiableList(Arrays.asList(
            "com.google.zxing.client.android", "com.srowen.bs.android", "com.srowen.bs.android.simple"));

    public final Activity activity;
    /**
     * These dialog texts stay null until the caller sets them.
     */
    public String title;
    public String message;
    public String buttonYes;
    public String buttonNo;
    /**
     * This is the shared unmodifiable list, so assign a new list rather than adding to it.
     */
    public List<String> targetApplications = KNOWN_TARGETS;
    /**
     * The map is final, but its entries can be added or changed at any time.
     */
    public final Map<String, Object> moreExtras = new HashMap<String, Object>();

    public ScanIntegrator(Activity activity) {
        this.activity = activity;
    }
}
