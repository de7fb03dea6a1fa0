package com.lantedor.arapp.ar

import android.opengl.GLES30
import android.opengl.Matrix
import com.google.ar.core.Camera
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

// Clip planes for the anchored content; giant models may stand some hundred metres away.
internal const val CLIP_NEAR_M = 0.1f
internal const val CLIP_FAR_M = 1000f

// Unlit textured geometry for the photo renderers. Android bitmaps are uploaded premultiplied, so the blend is
// GL_ONE / GL_ONE_MINUS_SRC_ALPHA; fully transparent texels are discarded so they don't write depth.
internal const val TEXTURED_VERTEX_SHADER = """
uniform mat4 u_Mvp;
attribute vec4 a_Position;
attribute vec2 a_TexCoord;
varying vec2 v_TexCoord;
void main() {
    gl_Position = u_Mvp * a_Position;
    v_TexCoord = a_TexCoord;
}
"""

internal const val TEXTURED_FRAGMENT_SHADER = """
precision mediump float;
uniform sampler2D u_Texture;
varying vec2 v_TexCoord;
void main() {
    vec4 color = texture2D(u_Texture, v_TexCoord);
    if (color.a < 0.01) discard;
    gl_FragColor = color;
}
"""

internal fun createGlProgram(vertexSource: String, fragmentSource: String): Int {
    val program = GLES30.glCreateProgram()
    for ((type, source) in listOf(GLES30.GL_VERTEX_SHADER to vertexSource, GLES30.GL_FRAGMENT_SHADER to fragmentSource)) {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, source)
        GLES30.glCompileShader(shader)
        GLES30.glAttachShader(program, shader)
        GLES30.glDeleteShader(shader)
    }
    GLES30.glLinkProgram(program)
    val linked = IntArray(1)
    GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linked, 0)
    check(linked[0] != 0) { "GL program link failed: ${GLES30.glGetProgramInfoLog(program)}" }
    return program
}

internal fun createGlTexture(target: Int): Int {
    val ids = IntArray(1)
    GLES30.glGenTextures(1, ids, 0)
    GLES30.glBindTexture(target, ids[0])
    GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
    GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
    GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
    GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
    return ids[0]
}

internal fun FloatArray.toGlBuffer(): FloatBuffer =
    ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(this@toGlBuffer)
        position(0)
    }

// mvp = this frame's projection × view × model; scratch holds the three intermediate 4×4 matrices.
internal fun Camera.modelViewProjection(model: FloatArray, scratch: FloatArray, mvp: FloatArray) {
    getProjectionMatrix(scratch, 0, CLIP_NEAR_M, CLIP_FAR_M)
    getViewMatrix(scratch, 16)
    Matrix.multiplyMM(scratch, 32, scratch, 0, scratch, 16)
    Matrix.multiplyMM(mvp, 0, scratch, 32, model, 0)
}

// Draws a four-vertex triangle strip from client-side position and texture coordinates.
internal fun drawTexturedQuad(positionAttrib: Int, positionSize: Int, positions: FloatBuffer, texCoordAttrib: Int, texCoords: FloatBuffer) {
    GLES30.glVertexAttribPointer(positionAttrib, positionSize, GLES30.GL_FLOAT, false, 0, positions)
    GLES30.glVertexAttribPointer(texCoordAttrib, 2, GLES30.GL_FLOAT, false, 0, texCoords)
    GLES30.glEnableVertexAttribArray(positionAttrib)
    GLES30.glEnableVertexAttribArray(texCoordAttrib)
    GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    GLES30.glDisableVertexAttribArray(positionAttrib)
    GLES30.glDisableVertexAttribArray(texCoordAttrib)
}

// The textured program, its texture and the locations the photo renderers set; made on the GL thread.
internal class TexturedProgram {
    val program = createGlProgram(TEXTURED_VERTEX_SHADER, TEXTURED_FRAGMENT_SHADER)
    val textureId = createGlTexture(GLES30.GL_TEXTURE_2D)
    val mvpUniform = GLES30.glGetUniformLocation(program, "u_Mvp")
    val positionAttrib = GLES30.glGetAttribLocation(program, "a_Position")
    val texCoordAttrib = GLES30.glGetAttribLocation(program, "a_TexCoord")

    // Starts an alpha-blended draw with the program, its texture and the mvp.
    fun use(mvp: FloatArray) {
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glUseProgram(program)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
        GLES30.glUniformMatrix4fv(mvpUniform, 1, false, mvp, 0)
    }
}
