// Stand-in for Flutter's method call: field a is the method name, a(key) one of its named arguments.
package ra;

import java.util.Map;

public class n_2 {
    public final String a;
    private final Map<String, Object> arguments;

    public n_2(String method, Map<String, Object> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    public Object a(String key) {
        return arguments.get(key);
    }
}
