package barcode;

/**
 * One scan's result as the scanner app returns it; every field may be null.
 */
public final class ScanResult {

    public final String contents;
    public final String formatName;
    public final byte[] rawBytes;
    /**
     * Boxed so that a missing orientation can be null.
     */
    public final Integer orientation;
    public final String errorCorrectionLevel;

    public ScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
            String errorCorrectionLevel) {
        this.contents = contents;
        this.formatName = formatName;
        // The array is kept as given, not copied, so later changes to it show here.
        this.rawBytes = rawBytes;
        this.orientation = orientation;
        this.errorCorrectionLevel = errorCorrectionLevel;
    }
}
