/*
 * Draws the ARCore camera feed as a full-screen quad behind the virtual content. createOnGlThread
 * makes an external OES texture, exposes its id through textureId and compiles the shader pair.
 * draw then samples that texture each frame.
 */
package com.lantedor.arapp.ar

import android.opengl.GLES11Ext
import android.opengl.GLES30
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame

// Draws the ARCore camera image (an external OES texture) over the whole screen.
class CameraBackgroundRenderer {
    var textureId = 0
        private set
    private var program = 0
    private var positionAttrib = 0
    private var texCoordAttrib = 0
    private val quadCoords = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f).toGlBuffer()
    /**
     * Filled only when ARCore reports a display geometry change, mapping each screen corner to its
     * coordinate in the camera image.
     */
    private val quadTexCoords = FloatArray(8).toGlBuffer()

    fun createOnGlThread() {
        textureId = createGlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        program = createGlProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        positionAttrib = GLES30.glGetAttribLocation(program, "a_Position")
        texCoordAttrib = GLES30.glGetAttribLocation(program, "a_TexCoord")
    }

    fun draw(frame: Frame) {
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                quadCoords,
                Coordinates2d.TEXTURE_NORMALIZED,
                quadTexCoords,
            )
        }
        // Depth testing and depth writes are off, so the background neither hides nor occludes
        // content drawn after it. Both are switched back on afterwards.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthMask(false)
        GLES30.glUseProgram(program)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        drawTexturedQuad(positionAttrib, 2, quadCoords, texCoordAttrib, quadTexCoords)
        GLES30.glDepthMask(true)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    }

    private companion object {
        const val VERTEX_SHADER = """
attribute vec4 a_Position;
attribute vec2 a_TexCoord;
varying vec2 v_TexCoord;
void main() {
    gl_Position = a_Position;
    v_TexCoord = a_TexCoord;
}
"""
        /**
         * Sampling an external OES texture needs this extension and samplerExternalOES rather than
         * sampler2D.
         */
        const val FRAGMENT_SHADER = """
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_Texture;
varying vec2 v_TexCoord;
void main() {
    gl_FragColor = texture2D(u_Texture, v_TexCoord);
}
"""
    }
}
