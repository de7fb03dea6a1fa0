package io.github.sceneview.ar.recording

import com.google.ar.core.TrackingFailureReason

/**
 * What [ARRecordInterpreterCore] needs of one frame.
 *
 * @property timestampNs The frame's timestamp, in nanoseconds.
 * @property tracking Whether the camera was in `TRACKING` state.
 * @property failureReason Why tracking failed, or null when it did not.
 * @property cameraX The camera's world position (valid when [tracking]).
 * @property planes The planes the frame updated.
 */
internal data class FrameSample(
    val timestampNs: Long,
    val tracking: Boolean,
    val failureReason: TrackingFailureReason?,
    val cameraX: Float,
    val cameraY: Float,
    val cameraZ: Float,
    val planes: List<PlaneSample>
)
