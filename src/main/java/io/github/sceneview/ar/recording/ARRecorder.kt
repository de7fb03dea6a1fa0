package io.github.sceneview.ar.recording

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos

import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.PlaybackStatus
import com.google.ar.core.RecordingConfig
import com.google.ar.core.Session
import java.io.File

/**
 * Records an ARCore [Session] to an MP4 dataset that the session can later play back.
 *
 * [attach] it to a session, [start] a recording into a file, [stop] it and [detach]; [state]
 * follows in Compose state.
 */
class ARRecorder {
  enum class State { IDLE, RECORDING }

  /** Whether a recording is in progress; observable from composition. */
  var state by mutableStateOf(State.IDLE)
    private set

  private var session: Session? = null

  /**
   * Attaches to [session] and sets the camera config it records with: the one whose image pixel
   * count is nearest [TARGET_PIXELS], ties going to the larger image. Call while [session] is
   * paused, as ARCore only changes the camera config then.
   */
  fun attach(session: Session) {
    this.session = session
    session.getSupportedCameraConfigs(CameraConfigFilter(session))
      .minWithOrNull(ARRecorderPickCameraConfigThenByDescending(ARRecorderPickCameraConfigCompareBy(TARGET_PIXELS)))
      ?.let { session.cameraConfig = it }
  }

  /**
   * Starts recording the attached session into the MP4 dataset [file].
   *
   * @throws IllegalStateException when no session is attached.
   * @throws com.google.ar.core.exceptions.RecordingFailedException when ARCore can't record.
   */
  fun start(file: File) {
    val s = checkNotNull(session) { "ARRecorder is not attached to a session." }
    s.startRecording(RecordingConfig(s).setMp4DatasetFilePath(file.absolutePath))
    state = State.RECORDING
  }

  /** Stops the recording in progress, closing its file. */
  fun stop() {
    session?.stopRecording()
    state = State.IDLE
  }

  /** Lets go of the session. */
  fun detach() {
    session = null
  }

  private companion object {
    /** The image size recordings aim for: 720p. */
    const val TARGET_PIXELS = 1280L * 720L
  }
}

/**
 * Remember an [ARRecorder] across recompositions, and auto-stop +
 * detach when the calling composition leaves.
 */
@Composable
fun rememberARRecorder(): ARRecorder {
  val recorder = remember { ARRecorder() }
  DisposableEffect(recorder) {
    onDispose {
      if (recorder.state == ARRecorder.State.RECORDING) recorder.stop()
      recorder.detach()
    }
  }
  return recorder
}

/**
 * Observe the [Session]'s [PlaybackStatus] once per frame. Returns
 * [PlaybackStatus.NONE] when [session] is null or the status can't be read.
 */
@Composable
fun rememberARPlaybackStatus(session: Session?): State<PlaybackStatus> {
  return produceState(PlaybackStatus.NONE, session) {
    val s = session ?: run {
      value = PlaybackStatus.NONE
      return@produceState
    }
    while (true) {
      withFrameNanos {
        val next = try {
          s.playbackStatus
        } catch (e: RuntimeException) {
          PlaybackStatus.NONE
        }
        if (value != next) value = next
      }
    }
  }
}
