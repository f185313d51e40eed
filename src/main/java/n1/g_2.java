/*
 * Holds one HashMap field and two static slots of its own type. The constructor creates an empty
 * HashMap for every variant value, whether it is listed or not.
 */
package n1;

import java.util.HashMap;

public final class g_2 {

    public static volatile g_2 b;
    public static g_2 c;

    public final HashMap a;

    public g_2(int variant) {
        switch (variant) {
            case 1:
                this.a = new HashMap<>();
                break;
            case 2:
                this.a = new HashMap<>();
                break;
            default:
                this.a = new HashMap<>();
                break;
        }
    }
}
