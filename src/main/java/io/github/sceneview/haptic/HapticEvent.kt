package io.github.sceneview.haptic

/**
 * A single haptic event in a custom pattern.
 *
 * @property intensity Vibration strength, 0.0 = off, 1.0 = max.
 * @property sharpness Haptic texture, 0.0 = soft/rounded, 1.0 = crisp/sharp.
 * @property durationMs How long this beat lasts in ms.
 * @property delayMs Silence gap before this beat.
 */
data class HapticEvent(
    val intensity: Float,
    val sharpness: Float,
    val durationMs: Int,
    val delayMs: Int = 0
)
