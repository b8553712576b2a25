/*
 * read enumerates every billing.properties resource the class loader can see, loads each into a
 * fresh Properties object, and stops at the first file whose checks pass. The companion constants
 * supply the resource name, keys, required client value and version pattern used by those checks.
 */
package com.unity3d.services.store.gpbl.bridges.billingclient

import java.util.Collections
import java.util.Properties

/**
 * Reads the `version` property from the `billing.properties` resources visible to [classLoader].
 *
 * A value is accepted only when the same file's `client` property is `billing` and the whole trimmed
 * version matches a strict dot-separated numeric pattern (e.g. `8.4.1`). The first accepted value is
 * returned.
 *
 * Any individual provider read does not raise (returns null).
 */
class BillingLibraryVersionReader(
    private val classLoader: ClassLoader? = BillingLibraryVersionReader::class.java.classLoader,
) {
    fun read(): String? {
        val resources = try {
            // getResources can return several files, and Collections.list copies them into a list;
            // a null loader or enumeration returns null early.
            classLoader?.getResources(BILLING_PROPERTIES)?.let { Collections.list(it) }
        } catch (e: Throwable) {
            // Unable to enumerate billing.properties; fall back to null rather than throwing.
            null
        } ?: return null

        // Files are tried in enumeration order, so an earlier matching file wins over later ones.
        for (url in resources) {
            val version = try {
                val properties = Properties()
                // use closes the stream even if load throws.
                url.openStream().use { properties.load(it) }

                // Read only the `version` value, e.g. `version=8.4.1`.
                val candidate = properties.getProperty(VERSION_KEY)?.trim()

                // `client` in the same .properties must name the billing library.
                val client = properties.getProperty(CLIENT_KEY)?.trim()

                // VERSION_PATTERN.matches needs the whole string to match, so with client=billing,
                // `version= 8.4.1` gives "8.4.1" after trimming, while `8.4.1-beta`, or any client
                // other than billing, gives null and moves on to the next file.
                candidate?.takeIf { client == BILLING_CLIENT && VERSION_PATTERN.matches(it) }
            } catch (e: Throwable) {
                // Unreadable/unparseable file: skip and try the next provider instead of propagating.
                null
            }

            // A null result here means the file was rejected, not that the search is over.
            if (version != null) return version
        }

        return null
    }

    companion object {

        private const val BILLING_PROPERTIES = "billing.properties"
        private const val VERSION_KEY = "version"
        private const val CLIENT_KEY = "client"

        // Required value of the `client` property.
        private const val BILLING_CLIENT = "billing"

        // A purely dot-separated numeric version (e.g. `8.4.1`).
        private val VERSION_PATTERN = Regex("""\d+(\.\d+)*""")
    }
}
