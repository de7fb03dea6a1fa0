package io.github.sceneview.ar.recording

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos

import com.google.ar.core.PlaybackStatus
import com.google.ar.core.Session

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
