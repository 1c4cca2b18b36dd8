// Adapter for ZXing's BitMatrix: a is its width, b its height, a(x, y) whether a module is set.
package p6;

import com.google.zxing.common.BitMatrix;

public class b_2 {
    public final int a;
    public final int b;
    private final BitMatrix matrix;

    public b_2(BitMatrix matrix) {
        this.matrix = matrix;
        this.a = matrix.getWidth();
        this.b = matrix.getHeight();
    }

    public boolean a(int x, int y) {
        return matrix.get(x, y);
    }
}
