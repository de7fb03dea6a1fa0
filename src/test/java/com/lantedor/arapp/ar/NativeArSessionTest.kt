/*
 * Parses hand-written session manifests with NativeArSession.fromJson. It checks that out-of-range
 * numbers are clamped, that blank URLs become null, that memory-scene items without a PNG are
 * dropped, and that a wrong schema or a geospatial session without coordinates is rejected. The
 * json helper lets each case change only the schema, the experience type or the placement
 * coordinates.
 */
package com.lantedor.arapp.ar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeArSessionTest {
    /**
     * Every number in the default manifest lies outside its allowed range, and the top-level GLB
     * URL and item b's PNG URL are blank.
     */
    private fun json(
        schema: String = "batta-ar-native-session-v1",
        type: String = "memory",
        location: String = """"latitude":35.0,"longitude":139.0,""",
    ) = """{"schema":"$schema","order_uid":"o1","experience_type":"$type",
        "placement":{$location"display_height_m":500,"local_display_distance_m":0.1,"capture_accuracy_m":-3},
        "tracking":{"horizontal_accuracy_threshold_m":0,"heading_accuracy_threshold_deg":120},
        "assets":{"transparent_png_url":"/p.png","glb_url":" "},
        "memory_scene":{"items":[
          {"order_uid":"a","transparent_png_url":"/a.png","angle_deg":120,"display_height_m":9,"glb_url":"/a.glb"},
          {"order_uid":"b","transparent_png_url":"  ","glb_url":"/b.glb"}]}}"""

    @Test
    fun readsManifestClampingValuesAndSkippingItemsWithoutPng() {
        val session = NativeArSession.fromJson(json())
        // Display height 500 clamps down to 100, local distance 0.1 rises to 0.5, and capture
        // accuracy -3 rises to 0.
        assertEquals(100f, session.displayHeightM)
        assertEquals(0.5f, session.localDisplayDistanceM)
        assertEquals(0.0, session.captureAccuracyM!!, 0.0)
        // A horizontal threshold of 0 rises to 1, and a heading threshold of 120 falls to 90.
        assertEquals(1.0, session.horizontalAccuracyThresholdM, 0.0)
        assertEquals(90.0, session.orientationYawAccuracyThresholdDeg, 0.0)
        assertEquals(null, session.glbUrl)
        assertEquals(listOf("a"), session.memorySceneItems.map { it.orderUid })
        val item = session.memorySceneItems.single()
        // Items have their own limits: angle 120 clamps to 80 and height 9 to 5.
        assertEquals(80f, item.angleDeg)
        assertEquals(5f, item.displayHeightM)
        assertEquals("/a.glb", item.glbUrl)
    }

    @Test
    fun rejectsWrongSchemaAndGeospatialSessionWithoutLocation() {
        assertThrows(IllegalArgumentException::class.java) { NativeArSession.fromJson(json(schema = "batta-ar-native-session-v2")) }
        // A memory session needs latitude and longitude, but a "normal" one parses without them
        // and leaves latitude null.
        assertThrows(IllegalArgumentException::class.java) { NativeArSession.fromJson(json(location = "")) }
        assertEquals(null, NativeArSession.fromJson(json(type = "normal", location = "")).latitude)
    }
}
