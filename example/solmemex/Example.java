// The start: plays the Flutter engine and the calling app. It attaches SolmeMex, starts the stand-in printer,
// then sends each call of a file (one JSON object a line) over "print_b3s" and prints its reply.
// System properties: calls (the file), pages (where the printer saves its PNGs), address, printerType.
package solmemex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.BinaryMessenger.Reply;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import printer.BluetoothPrinter;

@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BinaryMessenger messenger = new BinaryMessenger();
        SolmeMex plugin = new SolmeMex();
        plugin.onAttachedToEngine(new FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(new ActivityPluginBinding());
        BluetoothPrinter.start(System.getProperty("address"), Integer.getInteger("printerType"),
                new File(System.getProperty("pages")));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            JSONObject call = new JSONObject(line);
            JSONObject args = call.optJSONObject("args");
            Map<String, Object> arguments = new HashMap<>();
            for (Iterator<String> keys = args == null ? null : args.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                arguments.put(key, args.get(key));
            }
            String method = call.getString("method");
            Reply result = messenger.send("print_b3s", method, arguments);
            // as the app does, wait for connect's answer, which comes back through the main looper
            for (int i = 0; i < 500 && method.equals("connect") && !result.replied; i++) {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            }
            System.out.println(method + " -> " + result);
        }
    }
}
