/*
 * Checks that GppSettings decodes from JSON, with every absent field at its default.
 */
package com.usercentrics.sdk.v2.settings.data

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class GppSettingsTest {
    @Test
    fun missingFieldsTakeTheirDefaults() {
        val settings = Json.decodeFromString<GppSettings>(
            """{"enabled":true,"applicableSections":[7],"uspV1":{"notice":1},"mspaCoveredTransaction":2}"""
        )
        assertEquals(
            GppSettings(enabled = true, applicableSections = listOf(7), uspV1 = UspV1Settings(notice = 1), mspaCoveredTransaction = 2),
            settings
        )
        // Only notice is given, so the other two UspV1Settings fields take 0.
        assertEquals(UspV1Settings(1, 0, 0), settings.uspV1)
        // An empty object decodes to GppSettings.default, whose nine values the next line spells
        // out.
        assertEquals(GppSettings.default, Json.decodeFromString<GppSettings>("{}"))
        assertEquals(GppSettings(false, emptyList(), null, null, emptyMap(), null, null, null, false), GppSettings.default)
    }
}
