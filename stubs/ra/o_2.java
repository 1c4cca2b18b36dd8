// Stand-in for Flutter's method call handler, which a channel delivers each call to.
package ra;

public interface o_2 {
    void onMethodCall(n_2 call, p_2 result);
}
