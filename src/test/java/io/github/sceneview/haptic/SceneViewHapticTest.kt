/*
 * Checks, under Robolectric on SDK 35, what SceneViewHaptic hands to the device's default
 * vibrator, read back through that vibrator's shadow. One-shots show up as a single duration and
 * patterns as alternating wait and buzz times. Each assertion reads the pattern left by the latest
 * call, so the calls must run in this order against the one shared shadow.
 */
package io.github.sceneview.haptic

import android.os.VibratorManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SceneViewHapticTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The assertions read only this vibrator's shadow, so they hold only while
     * SceneViewHaptic(context) drives the default vibrator.
     */
    private val vibrator = context.getSystemService(VibratorManager::class.java).defaultVibrator
    private val shadow = shadowOf(vibrator)

    @Test
    fun playsOneShotsAndPatternsOnTheDeviceVibratorAndCancels() {
        val haptic = SceneViewHaptic(context)

        haptic.continuous(0.5f, 120)
        assertArrayEquals(longArrayOf(120), shadow.pattern)

        haptic.pattern(listOf(HapticEvent(1f, 0.5f, 30), HapticEvent(0.4f, 0.5f, 50, delayMs = 70)))
        // Traced: the first event has no delay, so it gives a 0 ms wait and a 30 ms buzz, and the
        // second gives a 70 ms wait and a 50 ms buzz; intensities do not show in the timings.
        assertArrayEquals(longArrayOf(0, 30, 70, 50), shadow.pattern)

        haptic.cancel()
        assertTrue(shadow.isCancelled)
        assertFalse(shadow.isVibrating)
        // Zero intensity is no vibration at all.
        haptic.continuous(0f, 120)
        assertFalse(shadow.isVibrating)
    }

    @Test
    fun presetsUsePredefinedEffectsFromAndroidQAndOneShotsBefore() {
        SceneViewHaptic(context).medium()
        // A predefined effect is one segment of no set length.
        assertArrayEquals(longArrayOf(-1), shadow.pattern)

        // Passing sdkInt = 28 forces the pre-Android-Q branch on the same vibrator, so medium
        // becomes a plain 20 ms one-shot.
        DefaultSceneViewHaptic(VibratorHapticEngine(vibrator, sdkInt = 28)).medium()
        assertArrayEquals(longArrayOf(20), shadow.pattern)
    }
}
