// Stand-in for the Bluetooth label printer, a device: it answers on the RFCOMM socket that Robolectric
// hands out, computing each reply from the frame it received, and saves every printed page as a PNG file.
package printer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public class BluetoothPrinter implements Runnable {
    private final int type;
    private final File folder;
    private final DataInputStream in;
    private final OutputStream out;
    public int pagesPrinted;
    public boolean jobEnded;

    private BluetoothPrinter(int type, File folder, ShadowBluetoothSocket socket) throws IOException {
        this.type = type;
        this.folder = folder;
        // Robolectric's piped streams fail once the thread that last used them has ended, as the one that
        // connects does; a pipe each way lets any thread use the socket, as on a phone.
        Pipe toPrinter = Pipe.open();
        Pipe fromPrinter = Pipe.open();
        ReflectionHelpers.setField(socket, "outputStream", Channels.newOutputStream(toPrinter.sink()));
        ReflectionHelpers.setField(socket, "inputStream", Channels.newInputStream(fromPrinter.source()));
        this.in = new DataInputStream(Channels.newInputStream(toPrinter.source()));
        this.out = Channels.newOutputStream(fromPrinter.sink());
    }

    /**
     * Marks the device at address bonded, as pairing would, and answers on its socket from a thread of its
     * own. Type 2 has a 96-dot head and density levels 1 to 3; other types a 576-dot head and levels 1 to 5.
     */
    public static BluetoothPrinter start(String address, int type, File folder) throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothPrinter printer = new BluetoothPrinter(type, folder, shadowOf(
                device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))));
        Thread thread = new Thread(printer, "printer " + address);
        thread.setDaemon(true);
        thread.start();
        return printer;
    }

    @Override
    public void run() {
        Bitmap page = null;
        int row = 0;
        boolean refused = false;
        try {
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                int command = head[2];
                int length = head[3] & 0xFF;
                byte[] data = new byte[length];
                in.readFully(data);
                byte[] tail = new byte[3];
                in.readFully(tail);
                int check = command ^ length;
                for (byte b : data) {
                    check ^= b;
                }
                boolean valid = head[0] == 85 && head[1] == 85 && tail[0] == (byte) check && tail[1] == -86
                        && tail[2] == -86;
                int value = length > 0 ? data[0] : 0;
                if (command == 0x20) {
                    reply(command, type);
                } else if (command == 0x21) {
                    reply(command, valid && value >= 1 && value <= (type == 2 ? 3 : 5) ? 0 : 1);
                } else if (command == 0x23) {
                    reply(command, valid && value >= 1 && value <= 3 ? 0 : 1);
                } else if (command == 0x30) {
                    int width = (value & 0xFF) << 8 | data[1] & 0xFF;
                    int height = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
                    refused = !valid || width > (type == 2 ? 96 : 576);
                    page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    page.eraseColor(Color.WHITE);
                    row = 0;
                } else if (command == 0x31) {
                    refused |= !valid || page == null || row >= page.getHeight();
                    if (!refused) {
                        int[] pixels = new int[page.getWidth()];
                        for (int x = 0; x < pixels.length; x++) {
                            pixels[x] = (data[x / 8] & (0x80 >> (x % 8))) != 0 ? Color.BLACK : Color.WHITE;
                        }
                        page.setPixels(pixels, 0, pixels.length, 0, row, pixels.length, 1);
                    }
                    row++;
                } else if (command == 0x32) {
                    boolean printed = valid && !refused && page != null && row == page.getHeight();
                    if (printed) {
                        folder.mkdirs();
                        try (FileOutputStream file = new FileOutputStream(
                                new File(folder, "page-" + (pagesPrinted + 1) + ".png"))) {
                            page.compress(Bitmap.CompressFormat.PNG, 100, file);
                        }
                        pagesPrinted++;
                    }
                    page = null;
                    reply(command, printed ? 0 : 1);
                } else if (command == 0x34) {
                    jobEnded = valid;
                    reply(command, valid ? 0 : 1);
                } else {
                    reply(command, 1);
                }
            }
        } catch (IOException e) {
            // the socket is gone: the printer is switched off
        }
    }

    /** Sends a one-byte reply frame: 55 55, command, 1, value, XOR, AA AA. */
    private void reply(int command, int value) throws IOException {
        out.write(new byte[]{85, 85, (byte) command, 1, (byte) value, (byte) (command ^ 1 ^ value), -86, -86});
        out.flush();
    }
}
