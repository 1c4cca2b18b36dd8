// Stand-in for Flutter's binary messenger: it delivers a call to the handler set for its channel name
// and hands back the result the handler answered through.
package ra;

import java.util.HashMap;
import java.util.Map;

import z8.f_2;

public class Messenger {
    private final Map<String, o_2> handlers = new HashMap<>();

    void setHandler(String channel, o_2 handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Returns null when no handler is set for the channel. */
    public f_2 send(String channel, String method, Map<String, Object> arguments) {
        o_2 handler = handlers.get(channel);
        if (handler == null) {
            return null;
        }
        f_2 result = new f_2();
        handler.onMethodCall(new n_2(method, arguments), result);
        return result;
    }
}
