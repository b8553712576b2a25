/*
 * The app's shared store: one instance holding the list of activity class names that
 * RMApplication loads at start and OooO00o_2 reads.
 */
package OooO0OO;

import java.util.ArrayList;
import java.util.List;

public class OooO0O0_2 {
    private static final OooO0O0_2 instance = new OooO0O0_2();

    public final List<String> OooO00o = new ArrayList<>();

    public static OooO0O0_2 OooO00o() {
        return instance;
    }
}
