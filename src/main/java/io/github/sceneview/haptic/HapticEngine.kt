package io.github.sceneview.haptic

/**
 * Internal abstraction over Android's vibration APIs.
 */
internal interface HapticEngine {
    /** The SDK version reported by the device. */
    val sdkInt: Int

    /** Trigger a predefined effect by id. */
    fun playPredefined(effectId: Int)

    /** Trigger a one-shot vibration. [amplitude] is an explicit strength or [HAPTIC_DEFAULT_AMPLITUDE]. */
    fun playOneShot(durationMs: Long, amplitude: Int)

    /** Trigger a waveform from timings only. [repeat] = -1 to disable repeating. */
    fun playWaveform(timings: LongArray, repeat: Int = -1)

    /** Trigger a waveform (timings + amplitudes). [repeat] = -1 to disable repeating. */
    fun playAmplitudeWaveform(timings: LongArray, amplitudes: IntArray, repeat: Int = -1)

    /** Cancel any in-flight vibration set by this engine. */
    fun cancel()
}

internal const val HAPTIC_DEFAULT_AMPLITUDE: Int = Int.MIN_VALUE
