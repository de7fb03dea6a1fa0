package io.github.sceneview.ar.recording

/**
 * One plane as a frame reported it.
 *
 * @property id Identifies the plane across frames.
 * @property extentX The plane's extent along its local X axis, in meters.
 * @property extentZ The plane's extent along its local Z axis, in meters.
 * @property isVertical Whether the plane is vertical (else horizontal).
 */
internal data class PlaneSample(
    val id: Int,
    val extentX: Float,
    val extentZ: Float,
    val isVertical: Boolean
)
