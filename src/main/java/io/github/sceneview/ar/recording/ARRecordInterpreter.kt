package io.github.sceneview.ar.recording

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState

/**
 * Folds a live session's observations frame by frame into an [ARRecordInterpretation] and holds
 * the running value in Compose state — [interpretation] is observably mutated by [ingest].
 * [reset] clears the reduction.
 */
class ARRecordInterpreter {

    private val core = ARRecordInterpreterCore()

    private var _interpretation by mutableStateOf(ARRecordInterpretation.EMPTY)

    /** The current reduction, readable from composition — recompositions trigger on [ingest]. */
    val interpretation: ARRecordInterpretation get() = _interpretation

    /**
     * Extracts [frame]'s tracking state and updated planes and folds them in. Frames whose
     * extraction throws a [RuntimeException] are skipped.
     *
     * @param session The live ARCore session (not used by the extraction).
     * @param frame   The frame to fold in.
     */
    fun ingest(session: Session, frame: Frame) {
        val sample = try {
            frame.toSample()
        } catch (e: RuntimeException) {
            return
        }
        _interpretation = core.fold(sample)
    }

    /** Drops all folded observations and restores [ARRecordInterpretation.EMPTY]. */
    fun reset() {
        core.reset()
        _interpretation = ARRecordInterpretation.EMPTY
    }

    private fun Frame.toSample(): FrameSample {
        val camera = camera
        val pose = camera.pose
        return FrameSample(
            timestampNs = timestamp,
            tracking = camera.trackingState == TrackingState.TRACKING,
            failureReason = camera.trackingFailureReason.takeIf { it != TrackingFailureReason.NONE },
            cameraX = pose.tx(),
            cameraY = pose.ty(),
            cameraZ = pose.tz(),
            planes = getUpdatedTrackables(Plane::class.java)
                .asSequence()
                .filter { it.trackingState == TrackingState.TRACKING }
                .filter { it.subsumedBy == null }
                .map { plane ->
                    PlaneSample(
                        // ARCore hands out a new Plane object each frame; its hash follows the plane itself
                        id = plane.hashCode(),
                        extentX = plane.extentX,
                        extentZ = plane.extentZ,
                        isVertical = plane.type != Plane.Type.HORIZONTAL_UPWARD_FACING
                            && plane.type != Plane.Type.HORIZONTAL_DOWNWARD_FACING
                    )
                }
                .toList()
        )
    }
}

/**
 * Holds an [ARRecordInterpreter] alive for the lifetime of the calling composition.
 */
@Composable
fun rememberARRecordInterpreter(): ARRecordInterpreter = remember {
    ARRecordInterpreter()
}.also { interpreter ->
    DisposableEffect(interpreter) { onDispose { } }
}
