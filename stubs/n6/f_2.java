// Adapter for ZXing's WriterException under the short name the plug-in uses.
package n6;

public class f_2 extends Exception {
    public f_2(Throwable cause) {
        super(cause);
    }
}
