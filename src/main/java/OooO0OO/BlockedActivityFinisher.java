/*
 * Activity lifecycle callbacks that finish each created activity whose class name is on the
 * shared store's list.
 */
package OooO0OO;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Android delivers these callbacks only to an instance registered on the Application, so this
 * class has no effect until registration.
 */
public class BlockedActivityFinisher implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The list is read on every creation, so names added after startup apply to activities
        // created afterwards. The match is on the exact runtime class name, so a subclass of a
        // listed activity is not caught.
        if (BlockedActivities.getInstance().classNames.contains(activity.getClass().getName())) {
            // The activity is still created; finish only marks it to close, and that shows up as
            // isFinishing.
            activity.finish();
        }
    }

    /**
     * The callbacks below are left empty; creation is the only event acted on.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
