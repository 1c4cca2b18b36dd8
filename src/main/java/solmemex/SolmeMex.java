/*
 * Turns named calls into work on a Bluetooth printer: it opens an RFCOMM socket, sends density and
 * label-type commands, and renders each label onto an Android bitmap that the shared
 * PrinterController prints. Page state lives in static PrinterState fields. startJob sets the page
 * size in dots (millimetres times 8), the orientation, a new Canvas and a page list; startPage
 * allocates a white page bitmap and binds the canvas to it; the draw calls paint onto that canvas,
 * here or through PrinterController; endPage rotates the page, queues it and prints. The
 * controller is created on the first activity attachment, so every branch that touches printer
 * needs onAttachedToActivity to have run first.
 */
package solmemex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import labelprinter.PrinterController;
import labelprinter.PrinterState;

import protocol.PrinterResponses;

import q1.r_2;

/**
 * Implements the three Flutter interfaces whose callbacks appear below; the engine callbacks
 * wire channel, and the activity callbacks provide printer.
 */
public class SolmeMex implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Stays null until onAttachedToActivity assigns the process-wide PrinterController.instance,
     * so connect, density, job and most draw branches throw NullPointerException if they run
     * earlier.
     */
    public PrinterController printer = null;
    /**
     * Built in onAttachedToEngine from the binding and the name "print_b3s"; onDetachedFromEngine
     * hands it null.
     */
    public MethodChannel channel;

    /**
     * Passed to the PrinterController constructor only when this attachment is the one that
     * creates the shared instance.
     */
    public r_2 hander = null;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The string "print_b3s" has to match on the calling side, or none of the names handled in
        // onMethodCall will arrive here.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "print_b3s");
        // Gives this instance to the channel; onDetachedFromEngine undoes it by passing null to
        // the same method.
        channel.setMethodCallHandler(this);

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        // call.method selects a branch, and call.argument(key) reads a named argument.
        // Each cast such as (double) or (int) unboxes directly, so a missing key gives
        // NullPointerException and a value of another boxed type (an Integer where a Double is
        // cast) gives ClassCastException.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("connect")) {
            // getRemoteDevice below throws IllegalArgumentException for a badly formed address,
            // and getDefaultAdapter returns null on a device without Bluetooth.
            String address = (String) call.argument("dbAddress");

            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // The Bluetooth connect blocks, so it runs on a thread of its own and the reply is posted
            // back to the main thread, which the channel answers on.
            new Thread(() -> {
                boolean isConnect = false;
                // An unbonded device gets no socket attempt; the reply is whatever
                // PrinterState.connected already holds, possibly true from an earlier connection.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    isConnect = PrinterState.connected;
                } else {
                    try {
                        // Closing the old socket first means a reconnect never leaves two RFCOMM
                        // sockets open through the same controller.
                        if (printer.socket != null) {
                            printer.socket.close();
                        }
                        // Serial Port Profile UUID
                        printer.socket = device.createRfcommSocketToServiceRecord(
                                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        // connect() blocks the calling thread until the link is up or an IOException
                        // is thrown; either failure lands in the catch below.
                        printer.socket.connect();
                        if (printer.socket.isConnected()) {
                            printer.outputStream = printer.socket.getOutputStream();
                            printer.inputStream = printer.socket.getInputStream();
                            // The streams are assigned before onConnected runs, so the controller can
                            // already use them inside that call.
                            printer.onConnected();
                            isConnect = PrinterState.connected;
                        }
                    } catch (Exception e) {
                        // Any failure marks the shared state as disconnected, so later checkConnection
                        // calls see the same outcome that this reply reports.
                        PrinterState.connected = false;
                        e.printStackTrace();
                        isConnect = PrinterState.connected;
                    }
                }
                boolean reply = isConnect;
                new Handler(Looper.getMainLooper()).post(() -> result.success(reply));
            }).start();
        } else if (call.method.equals("setPrintDensity")) {
            // Only levels 1 to 5 build a command; any other value leaves command null and the
            // reply false without touching the printer.
            int type = (int) call.argument("type");
            boolean isSet = false;
            // Printer type 2 accepts at most level 3, so a request for 4 or 5 is sent as 3; for
            // example type 5 becomes 3 and uses the third command below.
            if (PrinterState.printerType == 2 && type > 3) {
                type = 3;
            }
            Log.d("JCPrinter",
                    "\u6d4b\u8bd5\u6253\u5370\u81ea\u68c0\u9875\u540e\u65e0\u6cd5\u6253\u5370-\u8bbe\u7f6e\u6253\u5370\u6d53\u5ea6\u6863\u4f4d: "
                    + type);
            // density command: header, level, checksum, trailer
            byte[] command = null;
            if (type == 1) {
                command = new byte[]{85, 85, 33, 1, 1, 33, -86, -86};
            } else if (type == 2) {
                command = new byte[]{85, 85, 33, 1, 2, 34, -86, -86};
            } else if (type == 3) {
                command = new byte[]{85, 85, 33, 1, 3, 35, -86, -86};
            } else if (type == 4) {
                command = new byte[]{85, 85, 33, 1, 4, 36, -86, -86};
            } else if (type == 5) {
                command = new byte[]{85, 85, 33, 1, 5, 37, -86, -86};
            }
            if (command != null) {
                try {
                    // Nothing is sent if checkConnection fails, and isSet then stays false.
                    if (printer.checkConnection()) {
                        byte[] response = printer.sendCommand(new byte[20], command);
                        printer.handleResponse(response);
                        // The reply is true only when the printer's response equals the density
                        // acknowledgement, not merely when the write succeeded.
                        isSet = PrinterState.responseMatches(response, PrinterResponses.densityAck);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            result.success(isSet);

        } else if (call.method.equals("startJob")) {
            // width and height are millimetres; each is converted to dots below by multiplying by
            // 8.
            double width = (double) call.argument("width");
            double height = (double) call.argument("height");

            int orientation = (int) call.argument("orientation");
            int labelType = (int) call.argument("labelType");
            // These assignments replace any earlier job state, so an unfinished previous page list
            // and canvas are dropped.
            printer.jobStarted = true;
            PrinterState.canvas = new Canvas();
            PrinterState.orientation = orientation;
            PrinterState.pages = new ArrayList<>();
            // sizes are in millimetres, the printer works with 8 dots per millimetre
            if (PrinterState.printerType == 2) {
                // Type 2 caps the dimension that runs across the print head at 96 dots (12 mm).
                // With orientation 0 and width 15 mm, pageWidth becomes 96 and pageHeight is
                // height times 8; with orientation 90 the cap moves to pageHeight.
                printer.pageIndex = 0;
                // Type 2 treats every orientation except 0 and 180 as rotated, while the other
                // branch below treats only 90 and 270 that way, so an orientation such as 45 is
                // sized differently on the two paths.
                if (orientation != 0 && orientation != 180) {
                    PrinterState.pageWidth = width * 8.0;
                    if (height >= 12.0) {
                        PrinterState.pageHeight = 96.0;
                    } else {
                        PrinterState.pageHeight = height * 8.0;
                    }
                } else {
                    if (width >= 12.0) {
                        PrinterState.pageWidth = 96.0;
                    } else {
                        PrinterState.pageWidth = width * 8.0;
                    }
                    PrinterState.pageHeight = height * 8.0;
                }
                // Type 2 needs no label-type command, so the job counts as ready at once.
                PrinterState.jobReady = true;
            } else {
                // Other printers cap the cross-head dimension at 576 dots (72 mm). With
                // orientation 0 and width 50 mm, pageWidth becomes 400; with width 80 mm it is
                // held at 576.
                if (orientation == 90 || orientation == 270) {
                    PrinterState.pageWidth = width * 8.0;
                    if (height >= 72.0) {
                        PrinterState.pageHeight = 576.0;
                    } else {
                        PrinterState.pageHeight = height * 8.0;
                    }
                } else {
                    if (width >= 72.0) {
                        PrinterState.pageWidth = 576.0;
                    } else {
                        PrinterState.pageWidth = width * 8.0;
                    }
                    PrinterState.pageHeight = height * 8.0;
                }
                // label type command: header, type, checksum, trailer
                byte[] command = null;
                // Label types outside 1 to 3 send nothing, so jobReady is set false.
                if (labelType == 1) {
                    command = new byte[]{85, 85, 35, 1, 1, 35, -86, -86};
                } else if (labelType == 2) {
                    command = new byte[]{85, 85, 35, 1, 2, 32, -86, -86};
                } else if (labelType == 3) {
                    command = new byte[]{85, 85, 35, 1, 3, 33, -86, -86};
                }
                boolean isSet = false;
                if (command != null) {
                    try {
                        if (printer.checkConnection()) {
                            byte[] response = printer.sendCommand(new byte[20], command);
                            printer.handleResponse(response);
                            isSet = PrinterState.responseMatches(response, PrinterResponses.labelTypeAck);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // jobReady reflects whether the printer acknowledged the label type; a missing
                // connection or an IOException also leaves it false.
                PrinterState.jobReady = isSet;
            }
            //startJob
        } else if (call.method.equals("startPage")) {
            // PrinterState.pages is null until startJob has run, in which case this call does
            // nothing and the canvas stays unbound.
            ArrayList<Bitmap> pages = PrinterState.pages;
            if (pages != null) {
                // Clearing the list means that, within this class, it holds only the page the next
                // endPage adds before printing.
                pages.clear();
                int orientation = PrinterState.orientation;
                // Any other orientation allocates no bitmap, so later draws go to whatever the
                // canvas was last bound to.
                if (orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270) {
                    Bitmap page;
                    // the printable width is limited to 576 dots
                    if (orientation != 0 && orientation != 180) {
                        double pageHeight = PrinterState.pageHeight;
                        // Bitmap.createBitmap throws IllegalArgumentException when a side is 0,
                        // for example when startJob received a width below 0.125 mm.
                        page = Bitmap.createBitmap((int) PrinterState.pageWidth,
                                (int) (pageHeight > 576.0 ? 576.0 : pageHeight), Bitmap.Config.ARGB_8888);
                    } else {
                        double pageWidth = PrinterState.pageWidth;
                        page = Bitmap.createBitmap((int) (pageWidth > 576.0 ? 576.0 : pageWidth),
                                (int) PrinterState.pageHeight, Bitmap.Config.ARGB_8888);
                    }
                    PrinterState.pageBitmap = page;
                    // Binding the canvas here is what makes every later draw call land on this
                    // page; the page starts white because the canvas from startJob is otherwise
                    // blank.
                    PrinterState.canvas.setBitmap(page);
                    PrinterState.canvas.drawColor(Color.WHITE);
                }
            }
        } else if (call.method.equals("drawQrCode")) {
            //drawQrCode
            String message = (String) call.argument("message");
            double x = (double) call.argument("x");
            double y = (double) call.argument("y");
            double width = (double) call.argument("width");
            int rotate = (int) call.argument("rotate");
            // A non-positive width or an empty message draws nothing and leaves the canvas
            // untouched.
            if (width > 0.0 && !TextUtils.isEmpty(message)) {
                // Position is in millimetres and becomes dots, so x = 5 places the code 40 dots
                // from the left edge.
                double left = x * 8.0;
                double top = y * 8.0;
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(false);
                paint.setDither(false);
                // The rotation is reduced to the value the canvas uses; 0 skips the rotation step
                // below.
                int degrees = PrinterState.normalizeRotation(rotate);
                // The requested size in dots, for example width 12.5 mm gives 100 by 100.
                int size = (int) (width * 8.0);
                Bitmap qrBitmap;
                try {
                    HashMap hints = new HashMap<>(3);
                    hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                    hints.put(EncodeHintType.MARGIN, 0);
                    // With the margin hint set to 0 the encoder returns a matrix with no quiet
                    // zone; get(col, row) reports whether a module is set.
                    BitMatrix bitMatrix = new MultiFormatWriter().encode(message, BarcodeFormat.QR_CODE, size, size, hints);
                    int matrixWidth = bitMatrix.getWidth();
                    int matrixHeight = bitMatrix.getHeight();
                    // Unset entries stay 0, which is a fully transparent colour, so only the black
                    // modules cover the white page.
                    int[] pixels = new int[matrixWidth * matrixHeight];
                    for (int row = 0; row < matrixHeight; row++) {
                        for (int col = 0; col < matrixWidth; col++) {
                            if (bitMatrix.get(col, row)) {
                                pixels[row * matrixWidth + col] = Color.BLACK;
                            }
                        }
                    }
                    qrBitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
                    qrBitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
                    // scale up with nearest-neighbour sampling so the modules stay sharp
                    if (size > matrixWidth) {
                        float scaleX = (float) size / qrBitmap.getWidth();
                        float scaleY = (float) size / qrBitmap.getHeight();
                        if (scaleX > 0.0F && scaleY > 0.0F) {
                            // Nearest-neighbour stepping: with a 25-wide matrix and size 100 the
                            // scale is 4 and the step 0.25, so destination column 7 reads source
                            // column 1 and each module becomes a 4 by 4 block.
                            float stepX = 1.0F / scaleX;
                            float stepY = 1.0F / scaleY;
                            int srcWidth = qrBitmap.getWidth();
                            int srcHeight = qrBitmap.getHeight();
                            // The product truncates to an int, so the result can fall a pixel
                            // short of size when the scale is not exact.
                            int dstWidth = (int) (srcWidth * scaleX);
                            int dstHeight = (int) (srcHeight * scaleY);
                            int[] srcPixels = new int[srcWidth * srcHeight];
                            qrBitmap.getPixels(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
                            int[] dstPixels = new int[dstWidth * dstHeight];
                            for (int row = 0; row < dstHeight; row++) {
                                for (int col = 0; col < dstWidth; col++) {
                                    dstPixels[row * dstWidth + col] =
                                            srcPixels[(int) (row * stepY) * srcWidth + (int) (col * stepX)];
                                }
                            }
                            qrBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
                            qrBitmap.setPixels(dstPixels, 0, dstWidth, 0, 0, dstWidth, dstHeight);
                        } else {
                            qrBitmap = null;
                        }
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                    qrBitmap = null;
                }
                if (degrees != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(degrees);
                    if (qrBitmap != null) {
                        // The bitmap is rotated before drawing and then placed with its new
                        // top-left corner at left and top.
                        qrBitmap = Bitmap.createBitmap(qrBitmap, 0, 0, qrBitmap.getWidth(), qrBitmap.getHeight(),
                                matrix, true);
                    }
                }
                if (qrBitmap != null) {
                    PrinterState.canvas.drawBitmap(qrBitmap, (int) left, (int) top, paint);
                }
                // Records the canvas state; this branch itself never changed it.
                PrinterState.canvas.save();
            }
        } else if (call.method.equals("drawText")) {
            //drawText
            String message = (String) call.argument("message");
            double x = (double) call.argument("x");
            double y = (double) call.argument("y");
            double width = (double) call.argument("width");
            double height = (double) call.argument("height");
            double fontSize = (double) call.argument("fontSize");
            double letterSpacing = (double) call.argument("letterSpacing");
            // lineSpacing is read through toString and parsed, so any numeric type is accepted
            // here, unlike the direct casts beside it.
            float lineSpacing = Float.valueOf(call.argument("lineSpacing").toString());
            int fontStyle = (int) call.argument("fontStyle");
            int align = (int) call.argument("align");
            int rotate = (int) call.argument("rotate");
            boolean isWrap = (boolean) call.argument("isWrap");
            String fontFamilyPath = (String) call.argument("fontFamilyPath");
            // All text layout and the conversion from millimetres happen inside
            // PrinterController.drawText.
            printer.drawText(message, x, y, width, height, fontSize, letterSpacing, lineSpacing, fontStyle, align, rotate, isWrap, fontFamilyPath);
        } else if (call.method.equals("drawBarCode")) {
            //drawBarCode
            String contents = (String) call.argument("contents");
            int type = (int) call.argument("type");
            double x = (double) call.argument("x");
            double y = (double) call.argument("y");
            double width = (double) call.argument("width");
            double height = (double) call.argument("height");
            double fontSize = (double) call.argument("fontSize");
            int position = (int) call.argument("position");
            int rotate = (int) call.argument("rotate");
            // Barcode encoding and placement are done by PrinterController.drawBarCode with the
            // raw millimetre values.
            printer.drawBarCode(contents, type, x, y, width, height, fontSize, position, rotate);
        } else if (call.method.equals("drawLine")) {
            // drawLine
            double startX = (double) call.argument("startX");
            double startY = (double) call.argument("startY");
            double endX = (double) call.argument("endX");
            double endY = (double) call.argument("endY");
            double lineWidth = (double) call.argument("lineWidth");
            int rotate = (int) call.argument("rotate");
            boolean isOffset = (boolean) call.argument("isOffset");
            // Coordinates become dots; a line from x 2 mm to 10 mm runs from 16 to 80.
            double startXDots = startX * 8.0;
            double startYDots = startY * 8.0;
            double endXDots = endX * 8.0;
            double endYDots = endY * 8.0;
            // lineWidth is converted to dots before PrinterState.toStrokeWidth adjusts it, so a
            // 0.5 mm line passes 4.0.
            double strokeWidth = PrinterState.toStrokeWidth(lineWidth * 8.0);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(false);
            float stroke = (float) strokeWidth;
            paint.setStrokeWidth(stroke);
            paint.setDither(false);
            // save and the matching restore below keep this rotation and translation from
            // affecting later draws.
            PrinterState.canvas.save();
            int degrees = PrinterState.normalizeRotation(rotate);
            if (degrees != 0) {
                // rotate around the middle of the line
                PrinterState.canvas.rotate(degrees, (float) ((startXDots + endXDots) / 2.0),
                        (float) ((startYDots + endYDots) / 2.0));
                // After the rotation these translations are in the rotated axes; they move the
                // line by half or all of the stroke so it keeps to the same side of its endpoints
                // as the unrotated offset line.
                if (isOffset && degrees == 90) {
                    float half = (float) (strokeWidth / 2.0);
                    PrinterState.canvas.translate(half, -half);
                } else if (isOffset && degrees == 180) {
                    PrinterState.canvas.translate(0.0F, -stroke);
                } else if (isOffset && degrees == 270) {
                    float half = -(float) (strokeWidth / 2.0);
                    PrinterState.canvas.translate(half, half);
                }
            }
            // A stroke is centred on its path, so shifting both ends down by half the stroke makes
            // its top edge sit on startY; with a 4-dot stroke the path moves 2 dots down.
            if (isOffset) {
                double halfStroke = strokeWidth / 2.0;
                PrinterState.canvas.drawLine((float) startXDots, (float) (startYDots + halfStroke), (float) endXDots,
                        (float) (endYDots + halfStroke), paint);
            } else {
                PrinterState.canvas.drawLine((float) startXDots, (float) startYDots, (float) endXDots,
                        (float) endYDots, paint);
            }
            PrinterState.canvas.restore();

        } else if (call.method.equals("drawLine1")) { //虚线
            double startX = (double) call.argument("startX");
            double startY = (double) call.argument("startY");
            double endX = (double) call.argument("endX");
            double endY = (double) call.argument("endY");
            double lineWidth = (double) call.argument("lineWidth");
            double dottedWidth = (double) call.argument("dottedWidth");
            double offsetWidth = (double) call.argument("offsetWidth");
            int rotate = (int) call.argument("rotate");
            boolean isOffset = (boolean) call.argument("isOffset");
            // Dashed drawing, including the conversion to dots and any rotation, is left to
            // PrinterController.drawDottedLine.
            printer.drawDottedLine(startX, startY, endX, endY, dottedWidth, offsetWidth, lineWidth, rotate, isOffset);
        } else if (call.method.equals("drawRectangle")) {
            //drawRectangle
            double startX = (double) call.argument("startX");
            double startY = (double) call.argument("startY");
            double width = (double) call.argument("width");
            double height = (double) call.argument("height");
            double lineWidth = (double) call.argument("lineWidth");
            int rotate = (int) call.argument("rotate");
            int fillType = (int) call.argument("fillType");

            // PrinterController.drawRectangle does the unit conversion, rotation and fill
            // handling.
            printer.drawRectangle(startX, startY, width, height, lineWidth, rotate, fillType);

        } else if (call.method.equals("drawRectangle1")) {
            //drawRectangle1
            double startX = (double) call.argument("startX");
            double startY = (double) call.argument("startY");
            double width = (double) call.argument("width");
            double height = (double) call.argument("height");
            double dottedWidth = (double) call.argument("dottedWidth");
            double offsetWidth = (double) call.argument("offsetWidth");
            double lineWidth = (double) call.argument("lineWidth");
            int rotate = (int) call.argument("rotate");
            int fillType = (int) call.argument("fillType");

            // Forwards to PrinterController.drawDottedRectangle, which receives the dash and gap
            // widths with the rest.
            printer.drawDottedRectangle(startX, startY, width, height, dottedWidth, offsetWidth, lineWidth, rotate, fillType);
        } else if (call.method.equals("drawRoundRect")) {
            //drawRoundRect
            double startX = (double) call.argument("startX");
            double startY = (double) call.argument("startY");
            double width = (double) call.argument("width");
            double height = (double) call.argument("height");
            double radius = (double) call.argument("radius");
            double lineWidth = (double) call.argument("lineWidth");
            int rotate = (int) call.argument("rotate");
            int fillType = (int) call.argument("fillType");

            // Reads the keys of drawRectangle and the corner radius, in millimetres.
            printer.drawRoundRect(startX, startY, width, height, radius, lineWidth, rotate, fillType);
        } else if (call.method.equals("drawRoundRect1")) {
            //drawRoundRect1
            double startX = (double) call.argument("startX");
            double startY = (double) call.argument("startY");
            double width = (double) call.argument("width");
            double height = (double) call.argument("height");
            double radius = (double) call.argument("radius");
            double dottedWidth = (double) call.argument("dottedWidth");
            double offsetWidth = (double) call.argument("offsetWidth");
            double lineWidth = (double) call.argument("lineWidth");
            int rotate = (int) call.argument("rotate");
            int fillType = (int) call.argument("fillType");
            // The dashed form of drawRoundRect, with the dash and gap widths of drawRectangle1.
            printer.drawDottedRoundRect(startX, startY, width, height, radius, dottedWidth, offsetWidth, lineWidth, rotate, fillType);
        } else if (call.method.equals("drawCircle")) {
            //drawCircle
            double startX = (double) call.argument("startX");
            double startY = (double) call.argument("startY");
            double radius = (double) call.argument("radius");
            double lineWidth = (double) call.argument("lineWidth");
            int fillType = (int) call.argument("fillType");

            // A radius of 0 or less draws nothing.
            if (radius > 0.0) {
                // The start point is the centre, in millimetres converted to dots; startX 10,
                // startY 10 and radius 5 draw a circle of radius 40 centred at 80, 80.
                double centerX = startX * 8.0;
                double centerY = startY * 8.0;
                double radiusDots = radius * 8.0;
                double strokeWidth = PrinterState.toStrokeWidth(lineWidth * 8.0);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                // fillType 0 gives an outline only; any other value fills the disc and also
                // strokes its edge.
                if (fillType == 0) {
                    paint.setStyle(Paint.Style.STROKE);
                } else {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                }
                paint.setAntiAlias(false);
                paint.setDither(false);
                paint.setStrokeWidth((float) strokeWidth);
                PrinterState.canvas.drawCircle((float) centerX, (float) centerY, (float) radiusDots, paint);
                PrinterState.canvas.save();
            }
        } else if (call.method.equals("drawCircle1")) {
            //drawCircle1
            double startX = (double) call.argument("startX");
            double startY = (double) call.argument("startY");
            double radius = (double) call.argument("radius");
            double dottedWidth = (double) call.argument("dottedWidth");
            double offsetWidth = (double) call.argument("offsetWidth");
            double lineWidth = (double) call.argument("lineWidth");
            int fillType = (int) call.argument("fillType");

            // Dashed circles are drawn by PrinterController.drawDottedCircle.
            printer.drawDottedCircle(startX, startY, radius, dottedWidth, offsetWidth, lineWidth, fillType);
        } else if (call.method.equals("drawOval")) {
            //drawOval
            double startX = (double) call.argument("startX");
            double startY = (double) call.argument("startY");
            double width = (double) call.argument("width");
            double height = (double) call.argument("height");
            double lineWidth = (double) call.argument("lineWidth");
            int rotate = (int) call.argument("rotate");
            int fillType = (int) call.argument("fillType");

            // PrinterController.drawOval handles conversion, rotation and fill.
            printer.drawOval(startX, startY, width, height, lineWidth, rotate, fillType);
        } else if (call.method.equals("drawOval1")) {
            //drawOval1
            double startX = (double) call.argument("startX");
            double startY = (double) call.argument("startY");
            double width = (double) call.argument("width");
            double height = (double) call.argument("height");
            double dottedWidth = (double) call.argument("dottedWidth");
            double offsetWidth = (double) call.argument("offsetWidth");
            double lineWidth = (double) call.argument("lineWidth");
            int rotate = (int) call.argument("rotate");
            int fillType = (int) call.argument("fillType");

            // Forwards to PrinterController.drawDottedOval with the dash and gap widths.
            printer.drawDottedOval(startX, startY, width, height, dottedWidth, offsetWidth, lineWidth, rotate, fillType);
        } else if (call.method.equals("drawBitmap")) {
            //drawBitmap
            String bitmapPath = (String) call.argument("bitmap");
            double x = (double) call.argument("x");
            double y = (double) call.argument("y");
            double width = (double) call.argument("width");
            double height = (double) call.argument("height");
            int rotate = (int) call.argument("rotate");

            Bitmap thumbnail = null;

            // The value is tried first as a file path; only a FileNotFoundException falls back
            // to a classpath resource of the same name.
            try (FileInputStream in = new FileInputStream(bitmapPath)) {
                thumbnail = BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                thumbnail = BitmapFactory.decodeStream(this.getClass().getResourceAsStream(bitmapPath));
            } catch (IOException e) {
                // Only closing the file can fail here, after the image is decoded.
                e.printStackTrace();
            }

            // decodeStream returns null for data it cannot decode, and then nothing is drawn.
            if (thumbnail != null) {
                // A zero height keeps the aspect ratio: width 40 on a 200 by 100 image gives scale
                // 0.2 and height 20.
                if (width > 0 && height == 0) {
                    float scale = (float) width / (float) thumbnail.getWidth();
                    height = (int) ((float) thumbnail.getHeight() * scale);
                    thumbnail = scaleBitmap(thumbnail, (int) width, (int) height);
                }
                // A zero width is derived the same way from height: height 50 on a 200 by 100
                // image gives width 100.
                if (width == 0 && height > 0) {
                    float scale = (float) height / (float) thumbnail.getHeight();
                    width = (int) ((float) thumbnail.getWidth() * scale);
                    thumbnail = scaleBitmap(thumbnail, (int) width, (int) height);
                }

                // Runs after either derivation above as well, since both values are then positive.
                if (width > 0 && height > 0) {
                    thumbnail = scaleBitmap(thumbnail, (int) width, (int) height);
                }

                // The millimetre position and the size used for scaling go to
                // PrinterController.drawBitmap, which places the image on the page canvas.
                printer.drawBitmap(thumbnail, x, y, width, height, rotate);
            }
        } else if (call.method.equals("endPage")) {
            //endPage
            Bitmap page = PrinterState.pageBitmap;
            // A null page means startPage allocated nothing or endPage already ran for it;
            // printPages is still called either way.
            if (page != null) {
                if (PrinterState.orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(PrinterState.orientation);
                    // startJob already capped the cross-head dimension, so these sizes match the
                    // bitmap made in startPage for the four supported orientations. A 400 by 96
                    // page with orientation 90 comes out 96 by 400.
                    page = Bitmap.createBitmap(PrinterState.pageBitmap, 0, 0, (int) PrinterState.pageWidth,
                            (int) PrinterState.pageHeight, matrix, true);
                }
                PrinterState.pages.add(page);
                // Clearing the field keeps a second endPage from queuing the same page again.
                PrinterState.pageBitmap = null;
            }
            // The printer's result is passed back as the call's reply.
            result.success(printer.printPages());

        } else if (call.method.equals("endJob")) {
            //endJob
            printer.endJob();
        } else {
            result.notImplemented();
        }
    }


    /**
     * Returns a rescaled copy of origin, and recycles origin whenever a new bitmap was produced.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        // Each factor is the requested size times 30 over the current size, so newWidth 40 on a
        // 200-wide image gives 6 and a 1200-pixel-wide result.
        matrix.postScale(newWidth * 30 / (float) width, newHeight * 30 / (float) height);// 使用后乘
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        // Bitmap.createBitmap can hand back the source itself when no change is needed, and
        // recycling it then would leave the caller with a recycled bitmap.
        if (newBM.equals(origin)) {
            return newBM;
        }
        origin.recycle();
        return newBM;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Passing null undoes setMethodCallHandler(this), so no further calls reach this instance.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // A new object is made on each attachment, but only the first attachment's one reaches the
        // controller.
        hander = new r_2(23, this);
        // lazily create the shared printer controller
        if (PrinterController.instance == null) {
            // The second null check inside the lock keeps two threads that both saw null from
            // creating two controllers.
            synchronized (PrinterController.class) {
                if (PrinterController.instance == null) {
                    PrinterController.instance = new PrinterController(hander);
                }
            }
        }
        // Every plugin instance shares this controller, so connection and job state carry over
        // between attachments.
        printer = PrinterController.instance;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }
}
