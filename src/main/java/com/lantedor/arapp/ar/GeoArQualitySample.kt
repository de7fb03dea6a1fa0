/*
 * Captures one AR geolocation quality reading and turns it into a JSONObject keyed in snake_case.
 * The three identifiers and the sample kind are always written, while each optional measurement
 * passes through putNullable, so a reading that was not taken leaves its key out instead of
 * appearing as JSON null.
 */
package com.lantedor.arapp.ar

import org.json.JSONObject

data class GeoArQualitySample(
    val sampleUid: String,
    val measurementSessionUid: String,
    val renderer: String,
    val sampleKind: String = "auto",
    val cameraTracking: String? = null,
    val earthTracking: String? = null,
    val horizontalAccuracyM: Double? = null,
    val verticalAccuracyM: Double? = null,
    val yawAccuracyDeg: Double? = null,
    val targetDistanceM: Double? = null,
    val gpsAccuracyM: Double? = null,
    val captureAccuracyM: Double? = null,
    val vpsStatus: String? = null,
    val anchorMode: String? = null,
    val observedOffsetM: Double? = null,
    val observedOffsetBucket: String? = null,
    val deviceManufacturer: String? = null,
    val deviceModel: String? = null,
    val appVersion: String? = null,
) {
    /**
     * Builds a new object on every call, so changes made to the returned JSON never touch this
     * sample.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("sample_uid", sampleUid)
        put("measurement_session_uid", measurementSessionUid)
        put("renderer", renderer)
        // Written even when left at its default, so the output always states the kind.
        put("sample_kind", sampleKind)
        putNullable("camera_tracking", cameraTracking)
        putNullable("earth_tracking", earthTracking)
        putNullable("horizontal_accuracy_m", horizontalAccuracyM)
        putNullable("vertical_accuracy_m", verticalAccuracyM)
        putNullable("yaw_accuracy_deg", yawAccuracyDeg)
        putNullable("target_distance_m", targetDistanceM)
        putNullable("gps_accuracy_m", gpsAccuracyM)
        putNullable("capture_accuracy_m", captureAccuracyM)
        putNullable("vps_status", vpsStatus)
        putNullable("anchor_mode", anchorMode)
        putNullable("observed_offset_m", observedOffsetM)
        putNullable("observed_offset_bucket", observedOffsetBucket)
        putNullable("device_manufacturer", deviceManufacturer)
        putNullable("device_model", deviceModel)
        putNullable("app_version", appVersion)
    }
}

// Skips the key entirely when the value is null.
private fun JSONObject.putNullable(key: String, value: Any?) {
    if (value != null) {
        // Doubles reach the Object overload of put here, which in org.json rejects NaN and
        // infinite numbers with a JSONException.
        put(key, value)
    }
}
