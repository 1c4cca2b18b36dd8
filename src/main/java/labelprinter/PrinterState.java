package labelprinter;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Process-wide printer and page state shared by SolmeMex and PrinterController. Sizes are in dots
 * (8 per millimetre).
 */
public class PrinterState {
    public static boolean connected = false;
    /** Reported by the printer when it connects; type 2 has a 96-dot print head. */
    public static int printerType = 0;
    public static Canvas canvas;
    public static int orientation = 0;
    public static ArrayList<Bitmap> pages;
    public static double pageWidth;
    public static double pageHeight;
    public static boolean jobReady = false;
    public static Bitmap pageBitmap;

    /** True when response begins with the expected reply frame. */
    public static boolean responseMatches(byte[] response, byte[] expected) {
        return response != null && response.length >= expected.length
                && Arrays.equals(Arrays.copyOf(response, expected.length), expected);
    }

    /** The angle in 0 to 359 degrees that the canvas turns by; 0 means no rotation. */
    public static int normalizeRotation(int rotate) {
        return ((rotate % 360) + 360) % 360;
    }

    /** Rounds a width in dots to whole dots, at least one, since the head prints no less. */
    public static double toStrokeWidth(double dots) {
        return Math.max(1.0, Math.round(dots));
    }
}
