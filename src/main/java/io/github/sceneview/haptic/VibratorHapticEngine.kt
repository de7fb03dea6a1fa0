/*
 * Carries out HapticEngine calls on an Android Vibrator. On Android O and later it uses
 * VibrationEffect builders; below O it falls back to the deprecated millisecond and pattern
 * vibrate calls. sdkInt defaults to the running device but can be passed in, and every branch
 * reads it rather than Build directly.
 */
package io.github.sceneview.haptic

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * [HapticEngine] over an Android [Vibrator]. Below Android O, which has no [VibrationEffect],
 * vibrations play at the device's default strength.
 */
internal class VibratorHapticEngine(
    private val vibrator: Vibrator,
    override val sdkInt: Int = Build.VERSION.SDK_INT
) : HapticEngine {

    /** Needs Android Q ([sdkInt] >= 29) for [VibrationEffect.createPredefined]. */
    override fun playPredefined(effectId: Int) {
        vibrator.vibrate(VibrationEffect.createPredefined(effectId))
    }

    @Suppress("DEPRECATION")
    override fun playOneShot(durationMs: Long, amplitude: Int) {
        if (sdkInt >= Build.VERSION_CODES.O) {
            // HAPTIC_DEFAULT_AMPLITUDE is a marker for the device default. Any other value goes to
            // createOneShot unchanged, and createOneShot accepts only 1..255 or DEFAULT_AMPLITUDE.
            val strength = if (amplitude == HAPTIC_DEFAULT_AMPLITUDE) VibrationEffect.DEFAULT_AMPLITUDE else amplitude
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, strength))
        } else {
            vibrator.vibrate(durationMs)
        }
    }

    @Suppress("DEPRECATION")
    override fun playWaveform(timings: LongArray, repeat: Int) {
        if (sdkInt >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, repeat))
        } else {
            vibrator.vibrate(timings, repeat)
        }
    }

    @Suppress("DEPRECATION")
    override fun playAmplitudeWaveform(timings: LongArray, amplitudes: IntArray, repeat: Int) {
        if (sdkInt >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, repeat))
        } else {
            // The pre-O fallback drops the amplitudes. The timings still alternate off and on, so
            // every beat plays at the default strength for its duration.
            vibrator.vibrate(timings, repeat)
        }
    }

    override fun cancel() {
        vibrator.cancel()
    }
}
