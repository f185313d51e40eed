/*
 * Holds seven fixed integer codes as public compile-time constants. Nothing in the class computes,
 * checks or groups them.
 */
package app.protocol.constants;

public final class ProtocolConstants {

    public static final int CODE_1 = -1445671982;
    public static final int CODE_2 = 151666616;
    public static final int CODE_3 = 1624746225;
    public static final int CODE_4 = -961141395;
    public static final int CODE_5 = 1866259066;
    public static final int CODE_6 = 1253566719;
    public static final int CODE_7 = -2077025832;
}
