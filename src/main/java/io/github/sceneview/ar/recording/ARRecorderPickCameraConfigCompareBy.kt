package io.github.sceneview.ar.recording

import com.google.ar.core.CameraConfig
import kotlin.math.abs

/** Orders camera configs by how close their image pixel count is to [targetPixels]. */
internal class ARRecorderPickCameraConfigCompareBy(
  private val targetPixels: Long,
) : Comparator<CameraConfig> {
  override fun compare(a: CameraConfig, b: CameraConfig): Int = compareValues(
    abs(a.imageSize.width.toLong() * a.imageSize.height - targetPixels),
    abs(b.imageSize.width.toLong() * b.imageSize.height - targetPixels),
  )
}
