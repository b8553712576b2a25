/*
 * Checks under Robolectric that the manifest's application class starts. An activity whose class
 * name is put on the shared list is then finishing right after creation, while an unlisted one is
 * not.
 */
package com.hm.speedremoveads

import OooO0OO.BlockedActivities
import android.app.Activity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

class BlockedActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class RMApplicationTest {
    @Test
    fun startsFromManifestAndFinishesListedActivities() {
        // Robolectric created the application from the manifest; onCreate ran past the asset it cannot read.
        assertTrue(RuntimeEnvironment.getApplication() is RMApplication)

        val blocked = BlockedActivities.getInstance().classNames
        // The list is empty after startup here, so nothing is blocked until the test adds a name.
        assertTrue(blocked.isEmpty())
        // The name is added after startup and still takes effect, because the list is read at each
        // creation.
        blocked.add(BlockedActivity::class.java.name)
        assertTrue(Robolectric.buildActivity(BlockedActivity::class.java).create().get().isFinishing)
        // A plain Activity is not listed, so the same creation leaves it running.
        assertFalse(Robolectric.buildActivity(Activity::class.java).create().get().isFinishing)
    }
}
