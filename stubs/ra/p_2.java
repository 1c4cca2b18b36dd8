// Stand-in for Flutter's method call result, which a handler answers through.
package ra;

public interface p_2 {
}
