/*
 * Checks the depth-of-field clamping helpers and option validation. Blur strength is kept between
 * 0 and MAX_BLUR_STRENGTH. A focus depth that is zero, negative or non-finite becomes
 * MIN_FOCUS_DEPTH_METERS. The options constructor throws on non-finite values instead of clamping
 * them.
 */
package io.github.sceneview.ar.postprocessing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ARDepthOfFieldTest {

    @Test
    fun blurStrengthAndFocusDepthAreClamped() {
        assertEquals(0f, cocScaleForBlurStrength(-1f), 0f)
        assertEquals(2.5f, cocScaleForBlurStrength(2.5f), 0f)
        assertEquals(MAX_BLUR_STRENGTH, cocScaleForBlurStrength(100f), 0f)
        assertEquals(1.5f, sanitizedFocusDepth(1.5f), 0f)
        // Each invalid depth maps to the same minimum; none of them is passed through.
        for (depth in listOf(0f, -2f, Float.NaN, Float.POSITIVE_INFINITY)) {
            assertEquals(MIN_FOCUS_DEPTH_METERS, sanitizedFocusDepth(depth), 0f)
        }
    }

    @Test
    fun optionsRejectNonFiniteValues() {
        // Unlike the helpers above, the constructor rejects NaN and infinity rather than clamping
        // them.
        assertThrows(IllegalArgumentException::class.java) { ARDepthOfFieldOptions(focusDepth = Float.NaN) }
        assertThrows(IllegalArgumentException::class.java) {
            ARDepthOfFieldOptions(focusDepth = 1f, blurStrength = Float.POSITIVE_INFINITY)
        }
    }
}
