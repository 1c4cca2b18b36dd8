/*
 * Drives the plug-in the way the app does: each test attaches a fresh SolmeMex to a
 * BinaryMessenger and sends calls on the "print_b3s" channel as maps of named arguments. It then
 * checks the reply, the shared PrinterState, or the dots of PrinterState.pageBitmap. Drawing tests
 * first call page(), then sample dots at millimetre positions times 8. The connect call must come
 * before any call that talks to the printer. Its reply arrives later through the main looper, so
 * answer() pumps that looper. Printed pages are read back from the PNG files that the printer
 * writes into the temporary folder.
 */
package solmemex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.BinaryMessenger.Reply;

import labelprinter.PrinterController;
import labelprinter.PrinterState;
import printer.BluetoothPrinter;
import protocol.PrinterResponses;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolmeMexTest {
    /**
     * Passed both to BluetoothPrinter.start and as the dbAddress of connect; a call with any other
     * address finds no bonded device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Gives each test an empty directory, where the printer saves its pages and
     * drawBitmapFillsItsBox saves its image.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BinaryMessenger messenger;
    private SolmeMex plugin;
    /**
     * Set only by connect(), so it stays null in tests that never connect.
     */
    private BluetoothPrinter printer;

    @Before
    public void attach() {
        // the controller and state are process-wide; each test starts as a fresh app would
        PrinterController.instance = null;
        // With connected false, checkConnection is false, which the first assertion of
        // printPagesIsFalseWithoutAJobOrWhenThePrinterRefuses relies on.
        PrinterState.connected = false;
        PrinterState.printerType = 0;
        PrinterState.jobReady = false;
        PrinterState.pages = null;
        PrinterState.pageBitmap = null;
        messenger = new BinaryMessenger();
        plugin = new SolmeMex();
        plugin.onAttachedToEngine(new FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(new ActivityPluginBinding());
    }

    /**
     * keysAndValues alternates key and value; an odd count throws at i + 1, and a repeated key
     * keeps its last value.
     */
    private Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return messenger.send("print_b3s", method, arguments);
    }

    /** connect answers from its own thread, through the main looper. */
    private static Object answer(Reply result) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so that
        // the posted reply can run; if it never comes, the caller asserts on whatever reply holds.
        for (int i = 0; i < 500 && !result.replied; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return result.reply;
    }

    private void connect(int printerType) throws Exception {
        // The type given here is what the printer reports to TYPE_QUERY, and handleResponse copies
        // it into PrinterState.printerType.
        printer = BluetoothPrinter.start(ADDRESS, printerType, folder.getRoot());
        Reply result = call("connect", "dbAddress", ADDRESS);
        // the main thread is not held up while the link comes up
        assertFalse(result.replied);
        assertEquals(true, answer(result));
    }

    /** A connected type-1 printer, a 50 x 30 mm job and a blank page of 400 x 240 dots. */
    private void page() throws Exception {
        // 50 x 30 mm at 8 dots a millimetre gives the 400 x 240 dot page.
        connect(1);
        call("startJob", "width", 50.0, "height", 30.0, "orientation", 0, "labelType", 1);
        call("startPage");
    }

    /**
     * Shapes are drawn pure black on a white page, so the red channel alone tells the two apart.
     */
    private static boolean black(Bitmap bitmap, int x, int y) {
        return Color.red(bitmap.getPixel(x, y)) < 128;
    }

    private static boolean black(int x, int y) {
        return black(PrinterState.pageBitmap, x, y);
    }

    /**
     * Counts black dots in the half-open range: left to right - 1, top to bottom - 1.
     */
    private static int blackDots(int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                count += black(x, y) ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * MultiFormatReader throws when it finds no code on the page, which fails the test.
     */
    private static String decode() throws Exception {
        Bitmap page = PrinterState.pageBitmap;
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(page.getWidth(), page.getHeight(), pixels)))).getText();
    }

    @Test
    public void engineAttachSetsTheHandlerAndDetachRemovesIt() {
        assertEquals("Android 15", call("getPlatformVersion").reply);
        plugin.onDetachedFromEngine(new FlutterPluginBinding(messenger));
        // Once detached, no handler answers the channel and send returns null.
        assertNull(call("getPlatformVersion"));
    }

    @Test
    public void activityAttachSharesOneController() {
        // The second plug-in is attached only to an activity, yet it ends up with the very same
        // controller.
        SolmeMex second = new SolmeMex();
        second.onAttachedToActivity(new ActivityPluginBinding());
        assertSame(plugin.printer, second.printer);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertTrue(call("printLogo").notImplemented);
    }

    @Test
    public void connectLearnsThePrinterType() throws Exception {
        connect(2);
        // The controller took this from the single data byte of the TYPE_QUERY reply.
        assertEquals(2, PrinterState.printerType);
        assertTrue(plugin.printer.checkConnection());
    }

    @Test
    public void setPrintDensity() throws Exception {
        connect(1);
        assertEquals(true, call("setPrintDensity", "type", 3).reply);
    }

    @Test
    public void startJobAndStartPageMakeAWhitePage() throws Exception {
        page();
        assertTrue(PrinterState.jobReady);
        assertEquals(400, PrinterState.pageBitmap.getWidth());
        assertEquals(240, PrinterState.pageBitmap.getHeight());
        // All 96,000 dots are still white.
        assertEquals(0, blackDots(0, 0, 400, 240));
    }

    @Test
    public void drawQrCode() throws Exception {
        page();
        // x 10 mm is dot 80, so columns 0 to 79 must stay white.
        call("drawQrCode", "message", "label 42", "x", 10.0, "y", 5.0, "width", 15.0, "rotate", 0);
        assertEquals("label 42", decode());
        assertEquals(0, blackDots(0, 0, 80, 240));
    }

    @Test
    public void drawText() throws Exception {
        page();
        call("drawText", "message", "Label", "x", 10.0, "y", 10.0, "width", 20.0, "height", 6.0, "fontSize", 4.0,
                "letterSpacing", 0.0, "lineSpacing", 0.0, "fontStyle", 1, "align", 0, "rotate", 0, "isWrap", true,
                "fontFamilyPath", "");
        assertTrue(blackDots(80, 80, 240, 128) > 100);
        assertEquals(0, blackDots(0, 0, 400, 240) - blackDots(80, 80, 240, 128));
    }

    @Test
    public void drawBarCode() throws Exception {
        page();
        // Type 1 is CODE_128. The box is dots 40 to 360 by 40 to 160. With position 0, a 20-dot
        // line of text sits under bars that are 100 dots tall.
        call("drawBarCode", "contents", "12345678", "type", 1, "x", 5.0, "y", 5.0, "width", 40.0, "height", 15.0,
                "fontSize", 2.5, "position", 0, "rotate", 0);
        assertEquals("12345678", decode());
        assertEquals(0, blackDots(0, 0, 400, 40));
    }

    @Test
    public void drawLineIsSolidAndDrawLine1Dashed() throws Exception {
        page();
        // The line runs from dot 16 to 160 on row 80 and is 4 dots thick, so each of the 144 dots
        // of row 80 in that span is black.
        call("drawLine", "startX", 2.0, "startY", 10.0, "endX", 20.0, "endY", 10.0, "lineWidth", 0.5, "rotate", 0,
                "isOffset", false);
        call("drawLine1", "startX", 2.0, "startY", 20.0, "endX", 20.0, "endY", 20.0, "lineWidth", 0.5,
                "dottedWidth", 1.0, "offsetWidth", 1.0, "rotate", 0, "isOffset", false);
        assertEquals(18 * 8, blackDots(16, 80, 160, 81));
        // With 1 mm on and 1 mm off, dashes are 8 dots each from x 16: 16 to 23 black, 24 to 31
        // white, 32 to 39 black.
        assertTrue(black(20, 160) && !black(28, 160) && black(36, 160));
    }

    @Test
    public void rectanglesAndRoundRectsAreOutlinedOrFilled() throws Exception {
        // The four shapes sit side by side, starting at dots 16, 80, 144 and 208, each 48 wide and
        // spanning rows 16 to 48.
        page();
        call("drawRectangle", "startX", 2.0, "startY", 2.0, "width", 6.0, "height", 4.0, "lineWidth", 0.25,
                "rotate", 0, "fillType", 0);
        call("drawRectangle1", "startX", 10.0, "startY", 2.0, "width", 6.0, "height", 4.0, "dottedWidth", 0.5,
                "offsetWidth", 0.5, "lineWidth", 0.25, "rotate", 0, "fillType", 0);
        call("drawRoundRect", "startX", 18.0, "startY", 2.0, "width", 6.0, "height", 4.0, "radius", 1.0,
                "lineWidth", 0.25, "rotate", 0, "fillType", 1);
        call("drawRoundRect1", "startX", 26.0, "startY", 2.0, "width", 6.0, "height", 4.0, "radius", 1.0,
                "dottedWidth", 0.5, "offsetWidth", 0.5, "lineWidth", 0.25, "rotate", 0, "fillType", 0);
        // left edge, centre, corner: outlined, dashed, filled round, dashed round
        assertTrue(black(16, 32) && !black(40, 32));
        // A solid top edge would blacken all 48 dots of row 16, so fewer than 40 shows 4-dot gaps.
        assertTrue(blackDots(80, 16, 128, 17) > 0 && blackDots(80, 16, 128, 17) < 40 && !black(104, 32));
        // The 1 mm radius rounds the corner by 8 dots, so the corner dot 144,16 stays white even
        // though the shape is filled.
        assertTrue(black(168, 32) && !black(144, 16));
        assertTrue(blackDots(216, 16, 248, 17) > 0 && blackDots(216, 16, 248, 17) < 32 && !black(232, 32)
                && !black(208, 16));
    }

    @Test
    public void circlesAreOutlinedOrFilled() throws Exception {
        page();
        // Centre 40,40 with a radius of 16 dots: the outline passes 40,24, while the centre and
        // 40,16 outside the circle stay white.
        call("drawCircle", "startX", 5.0, "startY", 5.0, "radius", 2.0, "lineWidth", 0.25, "fillType", 0);
        // fillType 1 fills the circle solid despite the dash settings, so its centre 120,40 is
        // black.
        call("drawCircle1", "startX", 15.0, "startY", 5.0, "radius", 2.0, "dottedWidth", 0.5, "offsetWidth", 0.5,
                "lineWidth", 0.25, "fillType", 1);
        assertTrue(black(40, 24) && !black(40, 40) && !black(40, 16));
        assertTrue(black(120, 40) && !black(120, 16));
    }

    @Test
    public void ovalsAreOutlinedOrDashed() throws Exception {
        page();
        // The oval spans 16 to 80 by 16 to 48; its top sits at 48,16, and the box corner at 16,16
        // lies outside the curve.
        call("drawOval", "startX", 2.0, "startY", 2.0, "width", 8.0, "height", 4.0, "lineWidth", 0.25, "rotate", 0,
                "fillType", 0);
        // This oval is filled, so its centre 128,32 is black and its box corner 96,16 is not.
        call("drawOval1", "startX", 12.0, "startY", 2.0, "width", 8.0, "height", 4.0, "dottedWidth", 0.5,
                "offsetWidth", 0.5, "lineWidth", 0.25, "rotate", 0, "fillType", 1);
        assertTrue(black(48, 16) && !black(48, 32) && !black(16, 16));
        assertTrue(black(128, 32) && !black(96, 16));
    }

    @Test
    public void drawBitmapFillsItsBox() throws Exception {
        File image = folder.newFile("logo.png");
        // The 20 x 10 image is scaled into 8 x 4 mm, that is dots 80 to 144 by 80 to 112.
        Bitmap logo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(image)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page();
        call("drawBitmap", "bitmap", image.getPath(), "x", 10.0, "y", 10.0, "width", 8.0, "height", 4.0,
                "rotate", 0);
        assertTrue(black(82, 82) && black(142, 110));
        assertEquals(0, blackDots(0, 0, 400, 240) - blackDots(80, 80, 144, 112));
    }

    @Test
    public void endPagePrintsThePageRotatedByTheOrientation() throws Exception {
        connect(1);
        // A 30 x 50 mm job turned by 90 degrees prints as a 400 x 240 dot page.
        call("startJob", "width", 30.0, "height", 50.0, "orientation", 90, "labelType", 1);
        call("startPage");
        call("drawRectangle", "startX", 0.0, "startY", 0.0, "width", 5.0, "height", 5.0, "lineWidth", 0.25,
                "rotate", 0, "fillType", 1);
        assertEquals(true, call("endPage").reply);
        // page-1.png is the first page the printer saved.
        Bitmap printed = BitmapFactory.decodeStream(new FileInputStream(new File(folder.getRoot(), "page-1.png")));
        assertEquals(400, printed.getWidth());
        assertEquals(240, printed.getHeight());
        // turned a quarter clockwise, the top left corner lands top right
        assertTrue(black(printed, 380, 20) && !black(printed, 20, 20));
    }

    @Test
    public void endJobEndsTheJobOnThePrinter() throws Exception {
        page();
        call("endJob");
        // jobEnded shows that the printer received END_JOB.
        assertTrue(printer.jobEnded);
        assertFalse(PrinterState.jobReady);
    }

    @Test
    public void connectToAnUnbondedDeviceOpensNoSocket() throws Exception {
        assertEquals(false, answer(call("connect", "dbAddress", "01:02:03:04:05:06")));
        assertNull(plugin.printer.socket);
    }

    @Test
    public void densityIsCappedOnType2AndRefusedOutsideOneToFive() throws Exception {
        connect(2);
        // the type-2 printer refuses 4, so true means 3 was sent
        assertEquals(true, call("setPrintDensity", "type", 4).reply);
        // 0 lies outside 1 to 5, so the call answers false.
        assertEquals(false, call("setPrintDensity", "type", 0).reply);
    }

    @Test
    public void labelTypeOutsideOneToThreeLeavesTheJobNotReady() throws Exception {
        connect(1);
        call("startJob", "width", 50.0, "height", 30.0, "orientation", 0, "labelType", 4);
        assertFalse(PrinterState.jobReady);
    }

    @Test
    public void startJobCapsTheCrossHeadSide() throws Exception {
        connect(2);
        call("startJob", "width", 50.0, "height", 30.0, "orientation", 0, "labelType", 1);
        // The type-2 head is 96 dots, so 50 mm (400 dots) is cut to 96.
        assertEquals(96.0, PrinterState.pageWidth, 0.0);
        // At 90 degrees the sides swap: 30 mm gives a width of 240, and the 50 mm side becomes a
        // height capped to 96.
        call("startJob", "width", 30.0, "height", 50.0, "orientation", 90, "labelType", 1);
        assertEquals(96.0, PrinterState.pageHeight, 0.0);
        assertEquals(240.0, PrinterState.pageWidth, 0.0);
        // Setting the type directly, without reconnecting, switches the later caps to 576 dots; 80
        // mm would be 640.
        PrinterState.printerType = 1;
        call("startJob", "width", 80.0, "height", 30.0, "orientation", 0, "labelType", 1);
        assertEquals(576.0, PrinterState.pageWidth, 0.0);
        call("startJob", "width", 30.0, "height", 80.0, "orientation", 270, "labelType", 1);
        assertEquals(576.0, PrinterState.pageHeight, 0.0);
    }

    @Test
    public void stateRulesAtTheirEdges() {
        byte[] ack = PrinterResponses.densityAck;
        // The cases are a null reply, a reply shorter than expected, a reply with another command
        // byte, and a match followed by extra bytes.
        assertFalse(PrinterState.responseMatches(null, ack));
        assertFalse(PrinterState.responseMatches(new byte[]{85, 85, 33}, ack));
        assertFalse(PrinterState.responseMatches(PrinterResponses.labelTypeAck, ack));
        assertTrue(PrinterState.responseMatches(new byte[]{85, 85, 33, 1, 0, 32, -86, -86, 0, 0}, ack));
        assertEquals(0, PrinterState.normalizeRotation(360));
        // -90 % 360 is -90; adding 360 gives 270, and 270 % 360 stays 270.
        assertEquals(270, PrinterState.normalizeRotation(-90));
        // 0.2 rounds to 0 and is raised to the 1-dot minimum; 2.5 rounds half up to 3.
        assertEquals(1.0, PrinterState.toStrokeWidth(0.2), 0.0);
        assertEquals(3.0, PrinterState.toStrokeWidth(2.5), 0.0);
    }

    @Test
    public void emptyQrMessageZeroRadiusAndUnknownBarcodeTypeDrawNothing() throws Exception {
        page();
        call("drawQrCode", "message", "", "x", 10.0, "y", 5.0, "width", 15.0, "rotate", 0);
        call("drawCircle", "startX", 5.0, "startY", 5.0, "radius", 0.0, "lineWidth", 0.25, "fillType", 1);
        // Type 99 lies past the eight entries of BARCODE_TYPES, so drawBarCode returns before
        // drawing.
        call("drawBarCode", "contents", "12345678", "type", 99, "x", 5.0, "y", 5.0, "width", 40.0, "height", 15.0,
                "fontSize", 2.5, "position", 0, "rotate", 0);
        assertEquals(0, blackDots(0, 0, 400, 240));
    }

    @Test
    public void printPagesIsFalseWithoutAJobOrWhenThePrinterRefuses() throws Exception {
        // With no connection, checkConnection fails and printPages returns false at once.
        assertEquals(false, plugin.printer.printPages());
        connect(2);
        // taken for a wide printer, the job sends a page wider than the type-2 head, which it refuses
        PrinterState.printerType = 1;
        call("startJob", "width", 50.0, "height", 30.0, "orientation", 0, "labelType", 1);
        call("startPage");
        assertEquals(false, call("endPage").reply);
    }
}
