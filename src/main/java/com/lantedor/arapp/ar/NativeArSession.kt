/*
 * Turns a JSON session description into an immutable NativeArSession. It checks the schema tag,
 * reads the required placement, tracking and assets objects, clamps numeric settings into fixed
 * ranges and gathers optional memory scene items. Three extension helpers normalize optional
 * doubles, URLs and asset identifiers, returning null or a default instead of throwing. After
 * construction, geospatial sessions must carry both latitude and longitude.
 */
package com.lantedor.arapp.ar

import org.json.JSONObject

data class NativeArSession(
    val orderUid: String,
    val experienceType: String,
    val requestedAssetMode: String,
    val assetKind: String,
    val generator: String,
    val displayHeightM: Float,
    val localDisplayDistanceM: Float,
    val groundOffsetM: Double,
    val latitude: Double?,
    val longitude: Double?,
    val activationRadiusM: Double?,
    val captureAccuracyM: Double?,
    val horizontalAccuracyThresholdM: Double,
    val orientationYawAccuracyThresholdDeg: Double,
    val transparentPngUrl: String,
    val glbUrl: String?,
    val webFallbackUrl: String,
    val memorySceneItems: List<NativeArSceneItem>
) {
    /**
     * True only for the two memory experience types. fromJson relies on it to demand coordinates,
     * so adding a type here also makes latitude and longitude mandatory for it.
     */
    val usesGeospatial: Boolean
        get() = experienceType == "memory" || experienceType == "memory_giant"

    companion object {
        fun fromJson(raw: String): NativeArSession {
            val root = JSONObject(raw)
            val schema = root.getString("schema")
            // Any other schema string throws IllegalArgumentException before anything else is
            // read, and a missing schema key throws from getString.
            require(schema == "batta-ar-native-session-v1") {
                "unsupported session schema"
            }

            // placement, tracking and assets are required because getJSONObject throws when one is
            // absent, whereas memory_scene and its items array are optional and simply yield an
            // empty list.
            val placement = root.getJSONObject("placement")
            val tracking = root.getJSONObject("tracking")
            val assets = root.getJSONObject("assets")
            val memorySceneItems = mutableListOf<NativeArSceneItem>()
            val memoryScene = root.optJSONObject("memory_scene")
            val sceneArray = memoryScene?.optJSONArray("items")
            if (sceneArray != null) {
                for (index in 0 until sceneArray.length()) {
                    // Non-object entries and items whose trimmed transparent PNG URL is blank are
                    // skipped without error, so the list may be shorter than the array or empty.
                    val item = sceneArray.optJSONObject(index) ?: continue
                    val transparentPngUrl = item.optString("transparent_png_url").trim()
                    if (transparentPngUrl.isBlank()) continue
                    // Item values use tighter ranges than the session's own: height 0.3 to 5 m
                    // versus 0.1 to 100 m, and angle within plus or minus 80 degrees. For example,
                    // a display_height_m of 7 becomes 5.0 and an angle_deg of -95 becomes -80.
                    memorySceneItems.add(
                        NativeArSceneItem(
                            orderUid = item.optString("order_uid"),
                            displayHeightM = item
                                .optDouble("display_height_m", 1.4)
                                .toFloat()
                                .coerceIn(0.3f, 5.0f),
                            localDisplayDistanceM = item
                                .optDouble("local_distance_m", 2.0)
                                .toFloat()
                                .coerceIn(0.5f, 10.0f),
                            angleDeg = item
                                .optDouble("angle_deg", 0.0)
                                .toFloat()
                                .coerceIn(-80f, 80f),
                            transparentPngUrl = transparentPngUrl,
                            glbUrl = item.optNullableUrl("glb_url"),
                            requestedAssetMode = item.optAssetValue("requested_asset_mode", "photo"),
                            assetKind = item.optAssetValue("asset_kind", "billboard"),
                            generator = item.optAssetValue("generator", "billboard")
                        )
                    )
                }
            }

            // Only order_uid, experience_type and assets.transparent_png_url are required strings.
            // For ground offset, altitude_above_terrain_m wins, falling back to ground_offset_m
            // and then 0.0.
            return NativeArSession(
                orderUid = root.getString("order_uid"),
                experienceType = root.getString("experience_type"),
                requestedAssetMode = root.optAssetValue("requested_asset_mode", "photo"),
                assetKind = root.optAssetValue("asset_kind", "billboard"),
                generator = root.optAssetValue("generator", "billboard"),
                displayHeightM = placement
                    .optDouble("display_height_m", 1.4)
                    .toFloat()
                    .coerceIn(0.1f, 100.0f),
                localDisplayDistanceM = placement
                    .optDouble("local_display_distance_m", 2.0)
                    .toFloat()
                    .coerceIn(0.5f, 10.0f),
                groundOffsetM = placement
                    .optDouble("altitude_above_terrain_m", placement.optDouble("ground_offset_m", 0.0))
                    .coerceIn(-100.0, 100.0),
                latitude = placement.optNullableDouble("latitude"),
                longitude = placement.optNullableDouble("longitude"),
                activationRadiusM = placement.optNullableDouble("activation_radius_m"),
                captureAccuracyM = placement
                    .optNullableDouble("capture_accuracy_m")
                    ?.coerceIn(0.0, 1000.0),
                horizontalAccuracyThresholdM = tracking
                    .optDouble("horizontal_accuracy_threshold_m", 10.0)
                    .coerceIn(1.0, 100.0),
                orientationYawAccuracyThresholdDeg = tracking
                    .optDouble("heading_accuracy_threshold_deg", 15.0)
                    .coerceIn(1.0, 90.0),
                transparentPngUrl = assets.getString("transparent_png_url"),
                glbUrl = assets.optNullableUrl("glb_url"),
                webFallbackUrl = root.optString("web_fallback_url", "/ar_conversion.html"),
                memorySceneItems = memorySceneItems
            ).also {
                // Validation runs on the built object so it can reuse usesGeospatial, and a memory
                // session without both coordinates throws instead of being returned.
                if (it.usesGeospatial) {
                    require(it.latitude != null && it.longitude != null) {
                        "geospatial session missing location"
                    }
                }
            }
        }
    }
}

/**
 * Returns null for a missing key, JSON null, or anything optDouble cannot turn into a finite
 * number, so NaN and infinity never reach callers.
 */
internal fun JSONObject.optNullableDouble(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    val value = optDouble(key)
    return value.takeIf { it.isFinite() }
}

/**
 * Trimming first means whitespace-only values count as blank, and the literal text null is also
 * treated as absent.
 */
internal fun JSONObject.optNullableUrl(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val value = optString(key).trim()
    return value.takeIf { it.isNotBlank() && it != "null" }
}

/**
 * Trims and lowercases, then accepts 1 to 64 characters that start with a letter or digit and
 * continue with letters, digits, underscores or hyphens. For example, " Photo " becomes "photo",
 * while "3d model" fails on the space and yields the fallback.
 */
internal fun JSONObject.optAssetValue(key: String, fallback: String): String {
    val value = optString(key, fallback).trim().lowercase()
    return value.takeIf { it.matches(Regex("[a-z0-9][a-z0-9_-]{0,63}")) } ?: fallback
}
