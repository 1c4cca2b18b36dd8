// Stand-in for Flutter's method channel: a name on a messenger, and the handler set for it.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the channel's handler, or clears it with null. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Takes each call the channel delivers. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** What a handler answers through. */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
