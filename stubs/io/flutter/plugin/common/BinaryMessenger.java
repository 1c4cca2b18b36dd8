// Stand-in for Flutter's binary messenger: it delivers a call to the handler set for its channel name
// and hands back the reply the handler answered with.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Returns null when no handler is set for the channel. */
    public Reply send(String channel, String method, Map<String, Object> arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return null;
        }
        Reply result = new Reply();
        handler.onMethodCall(new MethodCall(method, arguments), result);
        return result;
    }

    /** Keeps the handler's answer for the caller. */
    public static class Reply implements MethodChannel.Result {
        public boolean replied;
        public boolean notImplemented;
        public Object reply;

        @Override
        public void success(Object reply) {
            this.replied = true;
            this.reply = reply;
        }

        @Override
        public void notImplemented() {
            this.replied = true;
            this.notImplemented = true;
        }

        @Override
        public String toString() {
            return notImplemented ? "not implemented" : replied ? String.valueOf(reply) : "no reply";
        }
    }
}
