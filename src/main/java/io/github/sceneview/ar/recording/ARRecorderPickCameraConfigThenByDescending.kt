package io.github.sceneview.ar.recording

import com.google.ar.core.CameraConfig

/** Breaks ties of [comparator] by preferring the config with the larger image. */
internal class ARRecorderPickCameraConfigThenByDescending(
  private val comparator: Comparator<CameraConfig>,
) : Comparator<CameraConfig> {
  override fun compare(a: CameraConfig, b: CameraConfig): Int {
    val previousCompare = comparator.compare(a, b)
    return if (previousCompare != 0) {
      previousCompare
    } else {
      compareValues(
        b.imageSize.width.toLong() * b.imageSize.height,
        a.imageSize.width.toLong() * a.imageSize.height,
      )
    }
  }
}
