/*
 * Draws a PhotoGlbAsset's indexed triangle mesh with its texture, unlit and alpha-blended, on an
 * anchor. setAsset may be called from another thread. draw runs on the GL thread after
 * createOnGlThread. The first time draw sees an asset instance, it uploads the positions, texture
 * coordinates and indices into three buffers and the bitmap into the program's texture. It reuses
 * them until another instance is set. While no asset is set, draw returns false and draws nothing.
 */
package com.lantedor.arapp.ar

import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Draws a parsed photo GLB mesh unlit on an anchor, scaled to the display height with its lowest point on the anchor.
class PhotoGlbRenderer {
    @Volatile private var asset: PhotoGlbAsset? = null
    /**
     * The instance whose data is in the GL buffers. It is compared by identity, so an equal but
     * new asset is uploaded again.
     */
    private var uploaded: PhotoGlbAsset? = null
    private lateinit var textured: TexturedProgram
    private val buffers = IntArray(3)
    private val model = FloatArray(16)
    private val scratch = FloatArray(48)
    private val mvp = FloatArray(16)

    fun createOnGlThread() {
        textured = TexturedProgram()
        GLES30.glGenBuffers(3, buffers, 0)
    }

    fun setAsset(value: PhotoGlbAsset?) {
        asset = value
    }

    fun draw(anchor: Anchor, camera: Camera, displayHeightM: Float): Boolean {
        val current = asset ?: return false
        if (current !== uploaded) {
            upload(current)
            uploaded = current
        }
        // Maps the model's native height to displayHeightM. For example, a 2 m model shown at 0.5
        // m gets a scale of 0.25.
        val scale = displayHeightM / current.nativeHeightM
        anchor.pose.toMatrix(model, 0)
        // Matrix calls post-multiply, so the vertices are transformed in reverse order. First they
        // are lifted by -minY so the lowest vertex sits at y = 0, then scaled, then placed by the
        // anchor pose.
        Matrix.scaleM(model, 0, scale, scale, scale)
        Matrix.translateM(model, 0, 0f, -current.minY, 0f)
        camera.modelViewProjection(model, scratch, mvp)

        textured.use(mvp)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffers[0])
        GLES30.glVertexAttribPointer(textured.positionAttrib, 3, GLES30.GL_FLOAT, false, 0, 0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffers[1])
        GLES30.glVertexAttribPointer(textured.texCoordAttrib, 2, GLES30.GL_FLOAT, false, 0, 0)
        GLES30.glEnableVertexAttribArray(textured.positionAttrib)
        GLES30.glEnableVertexAttribArray(textured.texCoordAttrib)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, buffers[2])
        // The count is of indices, read as 32-bit values from the bound element buffer.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, current.indices.size, GLES30.GL_UNSIGNED_INT, 0)
        GLES30.glDisableVertexAttribArray(textured.positionAttrib)
        GLES30.glDisableVertexAttribArray(textured.texCoordAttrib)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES30.glDisable(GLES30.GL_BLEND)
        return true
    }

    private fun upload(value: PhotoGlbAsset) {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffers[0])
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, value.positions.size * 4, value.positions.toGlBuffer(), GLES30.GL_STATIC_DRAW)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffers[1])
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, value.texCoords.size * 4, value.texCoords.toGlBuffer(), GLES30.GL_STATIC_DRAW)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        val indices = ByteBuffer.allocateDirect(value.indices.size * 4).order(ByteOrder.nativeOrder()).asIntBuffer()
        indices.put(value.indices).position(0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, buffers[2])
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, value.indices.size * 4, indices, GLES30.GL_STATIC_DRAW)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
        // glTF puts v = 0 at the image's top row, which is also the first row uploaded.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textured.textureId)
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, value.textureBitmap, 0)
    }
}
