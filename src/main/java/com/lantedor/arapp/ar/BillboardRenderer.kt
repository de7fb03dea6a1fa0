/*
 * Uploads a photo bitmap into a GL texture and draws it as a quad on an anchor, turned only about
 * the vertical axis. createOnGlThread must run on the GL thread before draw. setBitmap may be
 * called from another thread. The next draw uploads that bitmap, records its aspect ratio, and
 * draws nothing until a bitmap has arrived.
 */
package com.lantedor.arapp.ar

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import kotlin.math.atan2

// Draws a photo as an upright quad standing on an anchor, turned about the vertical axis to face the camera.
class BillboardRenderer {
    @Volatile private var pendingBitmap: Bitmap? = null
    private lateinit var textured: TexturedProgram
    private var aspect = 0f
    /**
     * A unit-wide quad with its bottom edge at y = 0, so after scaling the photo's base rests on
     * the anchor.
     */
    private val quadCoords = floatArrayOf(-0.5f, 0f, 0f, 0.5f, 0f, 0f, -0.5f, 1f, 0f, 0.5f, 1f, 0f).toGlBuffer()
    // The bitmap's first row is uploaded at t = 0, so the top of the quad takes t = 0.
    private val quadTexCoords = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f).toGlBuffer()
    private val model = FloatArray(16)
    private val scratch = FloatArray(48)
    private val mvp = FloatArray(16)

    fun createOnGlThread() {
        textured = TexturedProgram()
    }

    fun setBitmap(bitmap: Bitmap) {
        pendingBitmap = bitmap
    }

    fun draw(anchor: Anchor, camera: Camera, displayHeightM: Float) {
        pendingBitmap?.let { bitmap ->
            pendingBitmap = null
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textured.textureId)
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
            aspect = bitmap.width.toFloat() / bitmap.height
        }
        // Stays zero until a bitmap has been uploaded.
        if (aspect == 0f) return
        val anchorPose = anchor.pose
        val cameraPose = camera.pose
        // Yaw from the anchor toward the camera in the horizontal plane. For example, a camera 1 m
        // along +x gives atan2(1, 0) = 90°, which turns the quad's +z face toward it.
        val yawDeg = Math.toDegrees(
            atan2((cameraPose.tx() - anchorPose.tx()).toDouble(), (cameraPose.tz() - anchorPose.tz()).toDouble()),
        ).toFloat()
        Matrix.setIdentityM(model, 0)
        Matrix.translateM(model, 0, anchorPose.tx(), anchorPose.ty(), anchorPose.tz())
        Matrix.rotateM(model, 0, yawDeg, 0f, 1f, 0f)
        Matrix.scaleM(model, 0, displayHeightM * aspect, displayHeightM, 1f)
        camera.modelViewProjection(model, scratch, mvp)

        textured.use(mvp)
        drawTexturedQuad(textured.positionAttrib, 3, quadCoords, textured.texCoordAttrib, quadTexCoords)
        GLES30.glDisable(GLES30.GL_BLEND)
    }
}
