/*
 * Tests four domain helpers under Robolectric. maskFor ORs launch flags for an SDK level.
 * providerName works on a MediationProviderParser. The shared initialization payload remembers its
 * newest build. AndroidCanOpenIntent resolves the built intent through the package manager and
 * logs an error when no application context exists.
 */
package com.unity3d.ads.core.domain

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.unity3d.ads.core.log.Logger
import com.unity3d.services.core.properties.ApplicationContextProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import proto.InitializationRequestPayload
import proto.MediationProvider

@RunWith(RobolectricTestRunner::class)
class DomainTest {
    @Test
    fun maskForCombinesFlagsWithoutGrantBits() {
        // An empty list yields 0, not null.
        assertEquals(0, emptyList<LaunchFlag>().maskFor(30))
        val newTask = LaunchFlag(Intent.FLAG_ACTIVITY_NEW_TASK, 1)
        val grantRead = LaunchFlag(Intent.FLAG_GRANT_READ_URI_PERMISSION, 1)
        // A flag whose minSdk 31 is above the requested level 30 makes the whole result null
        // instead of being dropped.
        assertNull(listOf(newTask, LaunchFlag(Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT, 31)).maskFor(30))
        // When every flag grants a URI permission the result is null. In the next check the read
        // grant is simply left out of the mask.
        assertNull(listOf(grantRead, LaunchFlag(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION, 1)).maskFor(30))
        // The read grant is dropped and the two activity flags are ORed.
        assertEquals(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            listOf(newTask, grantRead, LaunchFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP, 1)).maskFor(30)
        )
    }

    @Test
    fun providerNameMapsKnownProvidersAndLowercasesOthers() {
        // This parser picks the provider whose enum name ends with "_" plus the name, else
        // UNSPECIFIED; "Custom" matches nothing.
        val parser = MediationProviderParser { name ->
            MediationProvider.entries.firstOrNull { it.name.endsWith("_$name") }
                ?: MediationProvider.MEDIATION_PROVIDER_UNSPECIFIED
        }
        // A known provider gives the lowercased suffix of its enum name. An unmatched name comes
        // back lowercased as given, e.g. "Custom" → "custom".
        assertEquals("levelplay", parser.providerName("LEVELPLAY"))
        assertEquals("max", parser.providerName("MAX"))
        assertEquals("admob", parser.providerName("ADMOB"))
        assertEquals("custom", parser.providerName("Custom"))
    }

    @Test
    fun sharedPayloadKeepsTheNewestBuild() = runBlocking {
        // Each build runs the lambda, so each build gives a new payload.
        val shared = CommonSharedInitializationRequestPayload { InitializationRequestPayload() }
        // Before any build, latest is null.
        assertNull(shared.latest())
        val first = shared.build()
        assertSame(first, shared.latest())
        val second = shared.build()
        // The second build is a distinct instance and replaces the first as latest.
        assertTrue(first !== second)
        assertSame(second, shared.latest())
    }

    @Test
    fun canOpenIntentAsksThePackageManager() {
        // Logged errors are collected so the test can count them.
        val errors = mutableListOf<String>()
        val logger = object : Logger {
            override fun error(message: String) {
                errors += message
            }
        }
        val intentCreation = object : IntentCreation {
            override fun invoke(url: String, packageName: String?, action: String?, extras: Map<String, Any>?) =
                Intent(action, Uri.parse(url)).setPackage(packageName)
        }
        // With no application context the check returns false and logs one error.
        assertFalse(AndroidCanOpenIntent({ null }, intentCreation, logger)("https://a.test", null, Intent.ACTION_VIEW, null))
        assertEquals(1, errors.size)

        val context = RuntimeEnvironment.getApplication()
        val resolved = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Browser" }
        }
        // Only this intent, for com.browser, is made to resolve.
        shadowOf(context.packageManager).addResolveInfoForIntent(intentCreation("https://a.test", "com.browser", Intent.ACTION_VIEW, null), resolved)
        val canOpen = AndroidCanOpenIntent(ApplicationContextProvider { context }, intentCreation, logger)
        assertTrue(canOpen("https://a.test", "com.browser", Intent.ACTION_VIEW, null))
        // An intent with no match gives false without logging, since the error count stays at 1.
        assertFalse(canOpen("https://b.test", "com.other", Intent.ACTION_VIEW, null))
        assertEquals(1, errors.size)
    }
}
