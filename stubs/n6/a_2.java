// Adapter for ZXing's BarcodeFormat under the short name the plug-in uses.
package n6;

import com.google.zxing.BarcodeFormat;

public final class a_2 {
    public static final BarcodeFormat QR_CODE = BarcodeFormat.QR_CODE;
}
