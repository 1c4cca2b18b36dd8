// Stand-in for the result object the Flutter channel hands to a handler; it keeps the answer for the caller.
package z8;

import ra.p_2;

public class f_2 implements p_2 {
    public boolean replied;
    public boolean notImplemented;
    public Object reply;

    public void success(Object reply) {
        this.replied = true;
        this.reply = reply;
    }

    public void notImplemented() {
        this.replied = true;
        this.notImplemented = true;
    }

    @Override
    public String toString() {
        return notImplemented ? "not implemented" : replied ? String.valueOf(reply) : "no reply";
    }
}
