// Adapter for ZXing's QR error correction levels under the short name the plug-in uses.
package u6;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public final class a_2 {
    public static final ErrorCorrectionLevel L = ErrorCorrectionLevel.L;
}
