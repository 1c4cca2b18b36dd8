// Stand-in for the Flutter embedding's plug-in binding: it carries the engine's messenger in field b.
package oa;

import ra.Messenger;

public class b_2 {
    public final Messenger b;

    public b_2(Messenger b) {
        this.b = b;
    }
}
