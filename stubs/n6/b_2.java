// Adapter for ZXing's EncodeHintType keys under the short name the plug-in uses.
package n6;

import com.google.zxing.EncodeHintType;

public final class b_2 {
    public static final EncodeHintType CHARACTER_SET = EncodeHintType.CHARACTER_SET;
    public static final EncodeHintType ERROR_CORRECTION = EncodeHintType.ERROR_CORRECTION;
    public static final EncodeHintType MARGIN = EncodeHintType.MARGIN;
}
