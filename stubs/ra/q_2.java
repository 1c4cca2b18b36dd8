// Stand-in for Flutter's method channel: a name on a messenger, and the handler set for it.
package ra;

public class q_2 {
    private final Messenger messenger;
    private final String name;

    public q_2(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the channel's handler, or clears it with null. */
    public void b(o_2 handler) {
        messenger.setHandler(name, handler);
    }
}
