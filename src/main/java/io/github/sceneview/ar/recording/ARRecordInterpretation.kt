package io.github.sceneview.ar.recording

import com.google.ar.core.TrackingFailureReason

/**
 * The incremental, human-readable interpretation of an AR recording: the running counters a
 * viewer shows as frames are folded in.
 */
data class ARRecordInterpretation(
    /** Frames folded so far. */
    val frameCount: Int,
    /** Frames whose camera was in `TRACKING` state. */
    val trackedFrameCount: Int,
    /** Seconds spanned by the folded frames. */
    val durationSeconds: Double,
    /** Total camera path length in meters. */
    val trajectoryLengthMeters: Float,
    /** Extent of the camera trajectory, in meters. */
    val trajectoryExtentMeters: Float,
    /** Frames spent in each `TrackingFailureReason`. */
    val failureReasonFrameCounts: Map<TrackingFailureReason, Int>,
    /** Horizontal planes seen. */
    val horizontalPlaneCount: Int,
    /** Vertical planes seen. */
    val verticalPlaneCount: Int,
    /** Total plane area, in m². */
    val planeAreaMeters2: Float
) {
    /** Fraction of frames tracked, in `[0, 1]`; `0` for an empty record. */
    val trackedFrameRatio: Double
        get() = if (frameCount == 0) 0.0 else trackedFrameCount.toDouble() / frameCount

    val planeCount: Int get() = horizontalPlaneCount + verticalPlaneCount

    companion object {
        /** The interpretation of no frames. */
        val EMPTY: ARRecordInterpretation = ARRecordInterpretation(
            frameCount = 0,
            trackedFrameCount = 0,
            durationSeconds = 0.0,
            trajectoryLengthMeters = 0f,
            trajectoryExtentMeters = 0f,
            failureReasonFrameCounts = emptyMap(),
            horizontalPlaneCount = 0,
            verticalPlaneCount = 0,
            planeAreaMeters2 = 0f
        )
    }
}
