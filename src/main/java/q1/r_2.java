package q1;

/**
 * The handle that SolmeMex passes to the PrinterController it creates: a kind number and the
 * plug-in that made it.
 */
public class r_2 {
    public final int kind;
    public final Object owner;

    public r_2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
