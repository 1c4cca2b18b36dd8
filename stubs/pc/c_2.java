// Adapter for ZXing's writer: f(...) encodes contents in the given format through MultiFormatWriter.
package pc;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import java.util.Map;

import n6.f_2;
import p6.b_2;

public class c_2 {
    /** The plug-in passes a number that selects nothing here. */
    public c_2(int kind) {
    }

    public b_2 f(String contents, BarcodeFormat format, int width, int height, Map hints) throws f_2 {
        try {
            return new b_2(new MultiFormatWriter().encode(contents, format, width, height, hints));
        } catch (WriterException e) {
            throw new f_2(e);
        }
    }
}
