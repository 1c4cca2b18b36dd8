package labelprinter;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import protocol.PrinterResponses;

import q1.r_2;

/**
 * Talks to the printer over the RFCOMM socket that SolmeMex opens, and draws the shapes that
 * SolmeMex hands on onto PrinterState.canvas. Every frame, sent or received, is 55 55, command,
 * length, data, XOR of command, length and data, AA AA. Draw arguments are millimetres, drawn as
 * dots (8 per millimetre).
 */
public class PrinterController {
    public static PrinterController instance;

    /** Asks for the printer's type; the reply carries it as its one data byte. */
    static final int TYPE_QUERY = 0x20;
    /** Page width and height, two bytes each, high byte first; no reply. */
    static final int PAGE_START = 0x30;
    /** One row of the page, eight dots a byte, first dot in the high bit, 1 black; no reply. */
    static final int PAGE_ROW = 0x31;
    /** Ends the page; the printer replies PrinterResponses.pageAck when it printed it. */
    static final int PAGE_END = 0x32;
    static final int END_JOB = 0x34;

    /** Barcode types 1, 2, 3... as drawBarCode receives them. */
    private static final BarcodeFormat[] BARCODE_TYPES = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
            BarcodeFormat.ITF, BarcodeFormat.CODABAR};

    private final r_2 handler;
    public BluetoothSocket socket;
    public OutputStream outputStream;
    public InputStream inputStream;
    public boolean jobStarted = false;
    /** Pages printed since the last type-2 job started. */
    public int pageIndex = 0;

    public PrinterController(r_2 handler) {
        this.handler = handler;
    }

    /** Marks the printer connected and asks it for its type. */
    public void onConnected() throws IOException {
        PrinterState.connected = true;
        handleResponse(sendCommand(new byte[20], frame(TYPE_QUERY)));
    }

    public boolean checkConnection() {
        return PrinterState.connected && socket != null && socket.isConnected();
    }

    /** Writes command and reads one reply frame into buffer; returns that frame. */
    public byte[] sendCommand(byte[] buffer, byte[] command) throws IOException {
        outputStream.write(command);
        outputStream.flush();
        DataInputStream in = new DataInputStream(inputStream);
        in.readFully(buffer, 0, 4);
        int length = (buffer[3] & 0xFF) + 7;
        in.readFully(buffer, 4, length - 4);
        return Arrays.copyOf(buffer, length);
    }

    /** Logs a reply and takes the printer's type from the reply to TYPE_QUERY. */
    public void handleResponse(byte[] response) {
        Log.d("JCPrinter", "reply " + Arrays.toString(response));
        if (response[2] == TYPE_QUERY) {
            PrinterState.printerType = response[4];
        }
    }

    /** Sends every queued page; true only when the printer acknowledged each one. */
    public Boolean printPages() {
        if (!checkConnection() || !PrinterState.jobReady) {
            return false;
        }
        try {
            for (Bitmap page : PrinterState.pages) {
                int width = page.getWidth();
                int height = page.getHeight();
                outputStream.write(frame(PAGE_START, (byte) (width >> 8), (byte) width, (byte) (height >> 8),
                        (byte) height));
                int[] pixels = new int[width];
                for (int y = 0; y < height; y++) {
                    page.getPixels(pixels, 0, width, 0, y, width, 1);
                    byte[] row = new byte[(width + 7) / 8];
                    for (int x = 0; x < width; x++) {
                        int pixel = pixels[x];
                        if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384) {
                            row[x / 8] |= (byte) (0x80 >> (x % 8));
                        }
                    }
                    outputStream.write(frame(PAGE_ROW, row));
                }
                byte[] response = sendCommand(new byte[20], frame(PAGE_END));
                handleResponse(response);
                if (!PrinterState.responseMatches(response, PrinterResponses.pageAck)) {
                    return false;
                }
                pageIndex++;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void endJob() {
        try {
            if (checkConnection()) {
                handleResponse(sendCommand(new byte[20], frame(END_JOB)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        jobStarted = false;
        PrinterState.jobReady = false;
    }

    static byte[] frame(int command, byte... data) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = 85;
        frame[1] = 85;
        frame[2] = (byte) command;
        frame[3] = (byte) data.length;
        int check = command ^ data.length;
        for (int i = 0; i < data.length; i++) {
            frame[i + 4] = data[i];
            check ^= data[i];
        }
        frame[data.length + 4] = (byte) check;
        frame[data.length + 5] = -86;
        frame[data.length + 6] = -86;
        return frame;
    }

    public void drawText(String message, double x, double y, double width, double height, double fontSize,
                         double letterSpacing, float lineSpacing, int fontStyle, int align, int rotate,
                         boolean isWrap, String fontFamilyPath) {
        TextPaint paint = new TextPaint(black());
        paint.setTextSize((float) (fontSize * 8.0));
        // letterSpacing is in millimetres like fontSize; the paint takes it in ems
        paint.setLetterSpacing((float) (letterSpacing / fontSize));
        Typeface typeface = TextUtils.isEmpty(fontFamilyPath) ? Typeface.DEFAULT
                : Typeface.createFromFile(fontFamilyPath);
        paint.setTypeface(Typeface.create(typeface, fontStyle));
        // align: 0 left, 1 centre, 2 right
        Layout.Alignment alignment = align == 1 ? Layout.Alignment.ALIGN_CENTER
                : align == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        int boxWidth = (int) (width * 8.0);
        // without wrapping each line keeps its full length
        int layoutWidth = isWrap ? boxWidth
                : Math.max(boxWidth, (int) Math.ceil(Layout.getDesiredWidth(message, paint)));
        StaticLayout layout = StaticLayout.Builder.obtain(message, 0, message.length(), paint, layoutWidth)
                .setAlignment(alignment)
                .setLineSpacing(lineSpacing * 8.0F, 1.0F)
                .setIncludePad(false)
                .build();
        RectF box = box(x, y, width, height);
        Canvas canvas = saveRotated(rotate, box);
        canvas.translate(box.left, box.top);
        layout.draw(canvas);
        canvas.restore();
    }

    /** position 0 puts the text under the bars, 1 above them, any other value leaves it out. */
    public void drawBarCode(String contents, int type, double x, double y, double width, double height,
                            double fontSize, int position, int rotate) {
        if (type < 1 || type > BARCODE_TYPES.length) {
            return;
        }
        Paint paint = black();
        paint.setTextSize((float) (fontSize * 8.0));
        paint.setTextAlign(Paint.Align.CENTER);
        RectF box = box(x, y, width, height);
        float textHeight = position == 0 || position == 1 ? paint.getTextSize() : 0.0F;
        float barTop = position == 1 ? box.top + textHeight : box.top;
        float barHeight = box.height() - textHeight;
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(contents, BARCODE_TYPES[type - 1], (int) box.width(),
                    (int) barHeight, Collections.singletonMap(EncodeHintType.MARGIN, 0));
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        Canvas canvas = saveRotated(rotate, box);
        for (int col = 0; col < matrix.getWidth(); col++) {
            if (matrix.get(col, 0)) {
                canvas.drawRect(box.left + col, barTop, box.left + col + 1, barTop + barHeight, paint);
            }
        }
        if (textHeight > 0.0F) {
            float baseline = (position == 1 ? box.top + textHeight : box.bottom) - paint.descent();
            canvas.drawText(contents, box.centerX(), baseline, paint);
        }
        canvas.restore();
    }

    public void drawDottedLine(double startX, double startY, double endX, double endY, double dottedWidth,
                               double offsetWidth, double lineWidth, int rotate, boolean isOffset) {
        Paint paint = dotted(lineWidth, 0, dottedWidth, offsetWidth);
        // as in SolmeMex's drawLine, an offset line keeps its top edge on its endpoints
        float half = isOffset ? paint.getStrokeWidth() / 2.0F : 0.0F;
        Canvas canvas = saveRotated(rotate, new RectF((float) (startX * 8.0), (float) (startY * 8.0),
                (float) (endX * 8.0), (float) (endY * 8.0)));
        int degrees = PrinterState.normalizeRotation(rotate);
        if (degrees == 90) {
            canvas.translate(half, -half);
        } else if (degrees == 180) {
            canvas.translate(0.0F, -2.0F * half);
        } else if (degrees == 270) {
            canvas.translate(-half, -half);
        }
        canvas.drawLine((float) (startX * 8.0), (float) (startY * 8.0) + half, (float) (endX * 8.0),
                (float) (endY * 8.0) + half, paint);
        canvas.restore();
    }

    public void drawRectangle(double startX, double startY, double width, double height, double lineWidth,
                              int rotate, int fillType) {
        drawShape(false, box(startX, startY, width, height), rotate, paint(lineWidth, fillType));
    }

    public void drawDottedRectangle(double startX, double startY, double width, double height, double dottedWidth,
                                    double offsetWidth, double lineWidth, int rotate, int fillType) {
        drawShape(false, box(startX, startY, width, height), rotate,
                dotted(lineWidth, fillType, dottedWidth, offsetWidth));
    }

    public void drawRoundRect(double startX, double startY, double width, double height, double radius,
                              double lineWidth, int rotate, int fillType) {
        drawRoundRect(box(startX, startY, width, height), radius, rotate, paint(lineWidth, fillType));
    }

    public void drawDottedRoundRect(double startX, double startY, double width, double height, double radius,
                                    double dottedWidth, double offsetWidth, double lineWidth, int rotate,
                                    int fillType) {
        drawRoundRect(box(startX, startY, width, height), radius, rotate,
                dotted(lineWidth, fillType, dottedWidth, offsetWidth));
    }

    /** startX and startY are the centre; a radius of 0 or less draws nothing. */
    public void drawDottedCircle(double startX, double startY, double radius, double dottedWidth,
                                 double offsetWidth, double lineWidth, int fillType) {
        if (radius > 0.0) {
            PrinterState.canvas.drawCircle((float) (startX * 8.0), (float) (startY * 8.0), (float) (radius * 8.0),
                    dotted(lineWidth, fillType, dottedWidth, offsetWidth));
        }
    }

    public void drawOval(double startX, double startY, double width, double height, double lineWidth,
                         int rotate, int fillType) {
        drawShape(true, box(startX, startY, width, height), rotate, paint(lineWidth, fillType));
    }

    public void drawDottedOval(double startX, double startY, double width, double height, double dottedWidth,
                               double offsetWidth, double lineWidth, int rotate, int fillType) {
        drawShape(true, box(startX, startY, width, height), rotate,
                dotted(lineWidth, fillType, dottedWidth, offsetWidth));
    }

    /** Scales bitmap into its box. */
    public void drawBitmap(Bitmap bitmap, double x, double y, double width, double height, int rotate) {
        RectF box = box(x, y, width, height);
        Canvas canvas = saveRotated(rotate, box);
        canvas.drawBitmap(bitmap, null, box, black());
        canvas.restore();
    }

    private static void drawShape(boolean oval, RectF box, int rotate, Paint paint) {
        Canvas canvas = saveRotated(rotate, box);
        if (oval) {
            canvas.drawOval(box, paint);
        } else {
            canvas.drawRect(box, paint);
        }
        canvas.restore();
    }

    /** radius is in millimetres, like the box whose corners it rounds. */
    private static void drawRoundRect(RectF box, double radius, int rotate, Paint paint) {
        Canvas canvas = saveRotated(rotate, box);
        float corner = (float) (radius * 8.0);
        canvas.drawRoundRect(box, corner, corner, paint);
        canvas.restore();
    }

    /** Saves the page canvas and turns it about the centre of box; the caller restores it. */
    private static Canvas saveRotated(int rotate, RectF box) {
        Canvas canvas = PrinterState.canvas;
        canvas.save();
        int degrees = PrinterState.normalizeRotation(rotate);
        if (degrees != 0) {
            canvas.rotate(degrees, box.centerX(), box.centerY());
        }
        return canvas;
    }

    private static RectF box(double x, double y, double width, double height) {
        return new RectF((float) (x * 8.0), (float) (y * 8.0), (float) ((x + width) * 8.0),
                (float) ((y + height) * 8.0));
    }

    private static Paint black() {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setDither(false);
        return paint;
    }

    /** fillType 0 strokes the outline only; any other value fills the shape and strokes its edge. */
    private static Paint paint(double lineWidth, int fillType) {
        Paint paint = black();
        paint.setStyle(fillType == 0 ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth((float) PrinterState.toStrokeWidth(lineWidth * 8.0));
        return paint;
    }

    /** An outline dashes dottedWidth on and offsetWidth off; a filled shape stays solid. */
    private static Paint dotted(double lineWidth, int fillType, double dottedWidth, double offsetWidth) {
        Paint paint = paint(lineWidth, fillType);
        if (fillType == 0) {
            paint.setPathEffect(new DashPathEffect(
                    new float[]{(float) (dottedWidth * 8.0), (float) (offsetWidth * 8.0)}, 0.0F));
        }
        return paint;
    }
}
