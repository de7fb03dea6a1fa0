/*
 * validateRuntimeImage returns null for an acceptable named image and otherwise a message naming
 * the problem: a blank name, a bitmap that is not ARGB_8888, or a width that is not positive.
 * Robolectric is pinned to SDK 35 here.
 */
package io.github.sceneview.ar.arcore

import android.graphics.Bitmap
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ValidateRuntimeImageTest {

    @Test
    fun acceptsANamedArgbImageWithAPositiveOrNoWidthAndRejectsTheRest() {
        val argb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        assertNull(validateRuntimeImage("poster", argb, 0.3f))
        // A null width means no width was given and passes; only an explicit zero fails below.
        assertNull(validateRuntimeImage("poster", argb, null))

        assertTrue(validateRuntimeImage(" ", argb, null)!!.contains("blank"))
        val rgb565 = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565)
        assertTrue(validateRuntimeImage("poster", rgb565, null)!!.contains("ARGB_8888"))
        assertTrue(validateRuntimeImage("poster", argb, 0f)!!.contains("widthInMeters"))
    }
}
