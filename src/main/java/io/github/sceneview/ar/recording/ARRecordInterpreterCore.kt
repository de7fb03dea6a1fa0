/*
 * Accumulates statistics over recorded AR frames one sample at a time. It tracks frame counts,
 * duration, camera path length and bounding-box size, tracking failures by reason, and the planes
 * seen. Each fold updates the running state and builds a fresh summary from it. The latest return
 * value therefore covers every sample since construction or the last reset.
 */
package io.github.sceneview.ar.recording

import com.google.ar.core.TrackingFailureReason
import kotlin.math.sqrt

/**
 * The reduction behind [ARRecordInterpreter]: folds [FrameSample]s one at a time into a running
 * [ARRecordInterpretation]. Not thread-safe.
 */
internal class ARRecordInterpreterCore {

    private var frameCount = 0
    private var trackedFrameCount = 0
    private var firstTimestampNs = 0L
    private var lastTimestampNs = 0L
    private var trajectoryLength = 0.0
    /**
     * Null until the first tracked frame. Path length is summed between consecutive tracked
     * positions, so an untracked gap joins its neighbours with one straight segment.
     */
    private var lastPosition: FloatArray? = null
    /**
     * Axis-aligned bounds of the tracked camera positions, meaningful only once lastPosition is
     * set.
     */
    private val min = FloatArray(3)
    private val max = FloatArray(3)
    private val failureCounts = mutableMapOf<TrackingFailureReason, Int>()
    private val planes = mutableMapOf<Int, PlaneSample>()

    /** Folds [sample] in and returns the interpretation of every sample folded so far. */
    fun fold(sample: FrameSample): ARRecordInterpretation {
        if (frameCount == 0) firstTimestampNs = sample.timestampNs
        lastTimestampNs = sample.timestampNs
        frameCount++

        if (sample.tracking) {
            trackedFrameCount++
            val position = floatArrayOf(sample.cameraX, sample.cameraY, sample.cameraZ)
            val last = lastPosition
            if (last == null) {
                // The first tracked position seeds both bounds, so values left over from before a
                // reset never count.
                position.copyInto(min)
                position.copyInto(max)
            } else {
                trajectoryLength += distance(last, position)
                for (i in 0..2) {
                    min[i] = minOf(min[i], position[i])
                    max[i] = maxOf(max[i], position[i])
                }
            }
            lastPosition = position
        }

        sample.failureReason?.let { failureCounts[it] = (failureCounts[it] ?: 0) + 1 }
        // The latest report of each plane replaces the earlier ones.
        sample.planes.forEach { planes[it.id] = it }

        val verticalPlaneCount = planes.values.count { it.isVertical }
        // Duration spans the first to the last sample, tracked or not; timestamps of 1e9 and 3.5e9
        // ns give 2.5 s. Extent is the bounding-box diagonal; positions (0,0,0) and (3,0,4) give 5
        // m. Plane area sums extentX × extentZ over each plane's latest report.
        return ARRecordInterpretation(
            frameCount = frameCount,
            trackedFrameCount = trackedFrameCount,
            durationSeconds = (lastTimestampNs - firstTimestampNs) / 1e9,
            trajectoryLengthMeters = trajectoryLength.toFloat(),
            trajectoryExtentMeters = if (lastPosition == null) 0f else distance(min, max).toFloat(),
            failureReasonFrameCounts = failureCounts.toMap(),
            horizontalPlaneCount = planes.size - verticalPlaneCount,
            verticalPlaneCount = verticalPlaneCount,
            planeAreaMeters2 = planes.values.sumOf { it.extentX.toDouble() * it.extentZ }.toFloat()
        )
    }

    /** Drops every folded sample. */
    fun reset() {
        frameCount = 0
        trackedFrameCount = 0
        firstTimestampNs = 0L
        lastTimestampNs = 0L
        trajectoryLength = 0.0
        lastPosition = null
        failureCounts.clear()
        planes.clear()
    }

    private fun distance(a: FloatArray, b: FloatArray): Double {
        val dx = (b[0] - a[0]).toDouble()
        val dy = (b[1] - a[1]).toDouble()
        val dz = (b[2] - a[2]).toDouble()
        return sqrt(dx * dx + dy * dy + dz * dz)
    }
}
