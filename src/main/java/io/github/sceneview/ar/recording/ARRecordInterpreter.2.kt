package io.github.sceneview.ar.recording

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

/**
 * Holds an [ARRecordInterpreter] alive for the lifetime of the calling composition.
 */
@Composable
fun rememberARRecordInterpreter(): ARRecordInterpreter = remember {
  ARRecordInterpreter()
}.also { interpreter ->
  DisposableEffect(interpreter) { onDispose { } }
}
