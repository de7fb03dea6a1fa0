package com.lantedor.arapp.ar

// One frame's tracking quality, as a renderer reports it; GeoArActivity turns it into a GeoArQualitySample.
data class GeoArQualityReading(
    val renderer: String,
    val cameraTracking: String,
    val earthTracking: String,
    val horizontalAccuracyM: Double,
    val verticalAccuracyM: Double?,
    val yawAccuracyDeg: Double,
    val targetDistanceM: Double,
    val anchorMode: String,
)
