/*
 * Checks that BillingLibraryVersionReader looks through the billing.properties resources in
 * classpath order. It returns the version of the first one whose client is billing and whose
 * version is numeric.
 */
package com.unity3d.services.store.gpbl.bridges.billingclient

import java.io.File
import java.net.URLClassLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BillingLibraryVersionReaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun propertiesDir(text: String): File =
        folder.newFolder().also { File(it, "billing.properties").writeText(text) }

    @Test
    fun firstBillingFileWithNumericVersionWins() {
        val dirs = listOf(
            propertiesDir("client=other\nversion=1.0.0\n"),
            propertiesDir("client=billing\nversion=8.4.1-beta\n"),
            propertiesDir("client=billing\nversion= 8.4.1\n"),
        )
        // The null parent keeps the loader from seeing any billing.properties outside these
        // folders.
        val loader = URLClassLoader(dirs.map { it.toURI().toURL() }.toTypedArray(), null)
        // The other client is skipped, the beta version is rejected, and the third's leading space
        // is trimmed, giving 8.4.1.
        assertEquals("8.4.1", BillingLibraryVersionReader(loader).read())

        // With no resource at all, the result is null.
        assertNull(BillingLibraryVersionReader(URLClassLoader(emptyArray(), null)).read())
    }
}
