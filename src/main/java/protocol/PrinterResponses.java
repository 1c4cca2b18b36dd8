package protocol;

/**
 * Replies the printer sends when it accepts a command: header 55 55, command, length, status 0,
 * XOR of command, length and status, trailer AA AA. A refusal carries status 1.
 */
public class PrinterResponses {
    public static final byte[] densityAck = {85, 85, 33, 1, 0, 32, -86, -86};
    public static final byte[] labelTypeAck = {85, 85, 35, 1, 0, 34, -86, -86};
    public static final byte[] pageAck = {85, 85, 50, 1, 0, 51, -86, -86};
}
