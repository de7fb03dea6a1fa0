/*
 * Turns SceneViewHaptic's presets, continuous buzzes and timed patterns into calls on a
 * HapticEngine, which the SceneViewHaptic factory builds over the device's default Vibrator.
 * Presets use a predefined system effect when the engine reports Android Q or later, and otherwise
 * use fixed one-shots or waveforms. Intensities are clamped to 0..1 and scaled to 0..255
 * amplitudes by amplitudeOf before they reach the engine, and cancel goes straight to the engine.
 */
package io.github.sceneview.haptic

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.roundToInt

/** Creates the [SceneViewHaptic] that vibrates [context]'s device. */
fun SceneViewHaptic(context: Context): SceneViewHaptic {
    // Android S moved the vibrator behind VibratorManager, and the VIBRATOR_SERVICE lookup used
    // below S is deprecated from S on.
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java).defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    // VibratorHapticEngine takes its SDK level from Build.VERSION by default, so preset choice
    // follows the running device.
    return DefaultSceneViewHaptic(VibratorHapticEngine(vibrator))
}

/**
 * [SceneViewHaptic] over a [HapticEngine]: each preset plays the device's predefined effect where
 * the SDK has one (Android Q and later), else a one-shot or waveform of its own.
 */
internal class DefaultSceneViewHaptic(private val engine: HapticEngine) : SceneViewHaptic {

    override fun light() = play(HapticPreset.Light)

    override fun medium() = play(HapticPreset.Medium)

    override fun heavy() = play(HapticPreset.Heavy)

    override fun success() = play(HapticPreset.Success)

    override fun warning() = play(HapticPreset.Warning)

    override fun error() = play(HapticPreset.Error)

    override fun selection() = play(HapticPreset.Selection)

    /** An [intensity] of 0 plays nothing. */
    override fun continuous(intensity: Float, durationMs: Long) {
        val amplitude = amplitudeOf(intensity)
        // Rounding sends any intensity below about 0.002 to amplitude 0 (0.00196 × 255 < 0.5), and
        // negative values clamp to 0, so such calls play nothing.
        if (amplitude > 0) engine.playOneShot(durationMs, amplitude)
    }

    /** Plays [events] as one waveform: each event's silent delay, then its beat. */
    override fun pattern(events: List<HapticEvent>) {
        if (events.isEmpty()) return
        // Timings and amplitudes are paired slot by slot, and even slots stay silent. For events
        // (delay 0, 30 ms, 1.0) and (delay 50, 20 ms, 0.5), timings become [0, 30, 50, 20] and
        // amplitudes become [0, 255, 0, 128].
        val timings = LongArray(events.size * 2)
        val amplitudes = IntArray(events.size * 2)
        events.forEachIndexed { i, event ->
            timings[2 * i] = event.delayMs.toLong()
            timings[2 * i + 1] = event.durationMs.toLong()
            amplitudes[2 * i + 1] = amplitudeOf(event.intensity)
        }
        // Unlike continuous, there is no zero check here, so a pattern whose intensities are all 0
        // is still sent to the engine.
        engine.playAmplitudeWaveform(timings, amplitudes)
    }

    override fun cancel() = engine.cancel()

    private fun play(preset: HapticPreset) {
        // The branch follows the engine's sdkInt, not Build.VERSION directly.
        val predefined = engine.sdkInt >= Build.VERSION_CODES.Q
        when (preset) {
            HapticPreset.Light ->
                if (predefined) engine.playPredefined(VibrationEffect.EFFECT_TICK) else engine.playOneShot(10, 80)
            // The fallback passes HAPTIC_DEFAULT_AMPLITUDE, which VibratorHapticEngine turns into
            // the device's default strength instead of a fixed level.
            HapticPreset.Medium ->
                if (predefined) engine.playPredefined(VibrationEffect.EFFECT_CLICK)
                else engine.playOneShot(20, HAPTIC_DEFAULT_AMPLITUDE)
            HapticPreset.Heavy ->
                if (predefined) engine.playPredefined(VibrationEffect.EFFECT_HEAVY_CLICK) else engine.playOneShot(40, 255)
            HapticPreset.Success ->
                if (predefined) engine.playPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
                else engine.playWaveform(longArrayOf(0, 20, 80, 20))
            // Warning and Error have no predefined branch, so they play the same on every release.
            // Waveform timings alternate off and on, so Warning is 0 ms off, 40 ms on, 100 ms off,
            // 40 ms on.
            HapticPreset.Warning -> engine.playWaveform(longArrayOf(0, 40, 100, 40))
            // Three 60 ms pulses separated by 60 ms gaps.
            HapticPreset.Error -> engine.playWaveform(longArrayOf(0, 60, 60, 60, 60, 60))
            HapticPreset.Selection ->
                if (predefined) engine.playPredefined(VibrationEffect.EFFECT_TICK) else engine.playOneShot(5, 60)
        }
    }

    /** Maps an intensity in 0..1 onto a vibration amplitude in 0..255. */
    private fun amplitudeOf(intensity: Float): Int = (intensity.coerceIn(0f, 1f) * 255f).roundToInt()
}
