/*
 * Feeds synthetic frames into ARRecordInterpreterCore.fold, which returns the running
 * interpretation after each frame. The test checks frame and tracked counts, duration, path length
 * and extent, failure-reason tallies, plane counts and area. It then checks that reset starts a
 * fresh interpretation.
 */
package io.github.sceneview.ar.recording

import com.google.ar.core.TrackingFailureReason
import org.junit.Assert.assertEquals
import org.junit.Test

class ARRecordInterpreterCoreTest {

    /**
     * Whole seconds are turned into nanoseconds; a lost frame is untracked and records
     * INSUFFICIENT_LIGHT as its failure reason.
     */
    private fun sample(seconds: Int, x: Float, y: Float, vararg planes: PlaneSample, lost: Boolean = false) =
        FrameSample(
            timestampNs = seconds * 1_000_000_000L,
            tracking = !lost,
            failureReason = if (lost) TrackingFailureReason.INSUFFICIENT_LIGHT else null,
            cameraX = x, cameraY = y, cameraZ = 0f,
            planes = planes.toList()
        )

    @Test
    fun foldsFramesIntoTheRunningInterpretationAndResetStartsOver() {
        val core = ARRecordInterpreterCore()
        core.fold(sample(1, 0f, 0f, PlaneSample(1, 1f, 2f, isVertical = false)))
        // An untracked frame far away adds neither path nor extent.
        core.fold(sample(2, 50f, 50f, lost = true))
        core.fold(sample(3, 3f, 4f, PlaneSample(1, 2f, 2f, false), PlaneSample(2, 1f, 1f, true)))
        // The last frame comes at 5 s, leaving a gap after 3 s, and shows only plane 2.
        val result = core.fold(sample(5, 0f, 0f, PlaneSample(2, 1f, 1f, true)))

        assertEquals(4, result.frameCount)
        assertEquals(3, result.trackedFrameCount)
        // The duration runs from the first frame at 1 s to the last at 5 s, whether or not frames
        // were tracked.
        assertEquals(4.0, result.durationSeconds, 1e-9)
        // The tracked path (0,0) → (3,4) → (0,0) is 5 + 5 = 10 m; the lost frame at (50,50) adds
        // nothing. The tracked points lie at most 5 m apart.
        assertEquals(10f, result.trajectoryLengthMeters, 1e-5f)
        assertEquals(5f, result.trajectoryExtentMeters, 1e-5f)
        assertEquals(mapOf(TrackingFailureReason.INSUFFICIENT_LIGHT to 1), result.failureReasonFrameCounts)
        // Planes are counted once per id, even though plane 2 appears in two frames and plane 1 is
        // missing from the last one.
        assertEquals(1, result.horizontalPlaneCount)
        assertEquals(1, result.verticalPlaneCount)
        // Plane 1's latest extents (2 x 2) plus plane 2's (1 x 1).
        assertEquals(5f, result.planeAreaMeters2, 1e-5f)

        // After reset, the first frame alone gives zero duration, zero path and no planes or
        // failures.
        core.reset()
        val fresh = core.fold(sample(9, 7f, 7f))
        assertEquals(1, fresh.frameCount)
        assertEquals(0.0, fresh.durationSeconds, 0.0)
        assertEquals(0f, fresh.trajectoryLengthMeters, 0f)
        assertEquals(0, fresh.planeCount)
        assertEquals(emptyMap<TrackingFailureReason, Int>(), fresh.failureReasonFrameCounts)
    }
}
