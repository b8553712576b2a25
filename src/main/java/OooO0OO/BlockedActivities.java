/*
 * The app's shared store: one instance holding the list of activity class names that
 * RMApplication loads at start and BlockedActivityFinisher reads.
 */
package OooO0OO;

import java.util.ArrayList;
import java.util.List;

public class BlockedActivities {
    private static final BlockedActivities instance = new BlockedActivities();

    public final List<String> classNames = new ArrayList<>();

    public static BlockedActivities getInstance() {
        return instance;
    }
}
