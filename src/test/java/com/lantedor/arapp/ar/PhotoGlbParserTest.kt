/*
 * Builds a minimal one-triangle binary glTF in memory and feeds it to PhotoGlbParser.parse. The
 * good file must come back as indices, texture coordinates, a model height and a decoded texture.
 * Each broken variant must fail with a message containing its reason. The builder takes optional
 * positions, indices and a JSON edit, so each bad case changes exactly one thing.
 */
package com.lantedor.arapp.ar

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoGlbParserTest {
    // A one-triangle PHOTO AR GLB: positions, UVs, UNSIGNED_SHORT indices and an embedded PNG.
    private fun glb(
        positions: FloatArray = floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 2f, 0f),
        indices: ShortArray = shortArrayOf(0, 1, 2),
        editJson: (String) -> String = { it },
    ): ByteArray {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // BIN layout: 9 position floats at bytes 0–36, 6 UV floats at 36–60, 3 shorts at 60–66, 2
        // padding bytes, then the PNG at 68. The total is rounded up to a multiple of 4, e.g. a
        // 100-byte PNG gives (68 + 100 + 3) / 4 * 4 = 168.
        val bin = ByteBuffer.allocate((68 + png.size + 3) / 4 * 4).order(ByteOrder.LITTLE_ENDIAN)
        positions.forEach { bin.putFloat(it) }
        floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f).forEach { bin.putFloat(it) }
        indices.forEach { bin.putShort(it) }
        // Skips the two padding bytes so the image view starts at the 4-aligned offset 68 declared
        // in the JSON.
        bin.position(68)
        bin.put(png)
        // The accessor componentTypes are glTF's float (5126) and unsigned short (5123). The JSON
        // bytes are then padded with spaces (byte 32) to a multiple of 4, as GLB chunks require.
        val json = editJson(
            """{"asset":{"version":"2.0"},"buffers":[{"byteLength":${bin.capacity()}}],
            "bufferViews":[{"byteOffset":0,"byteLength":36},{"byteOffset":36,"byteLength":24},
              {"byteOffset":60,"byteLength":6},{"byteOffset":68,"byteLength":${png.size}}],
            "accessors":[{"bufferView":0,"componentType":5126,"count":3,"type":"VEC3"},
              {"bufferView":1,"componentType":5126,"count":3,"type":"VEC2"},
              {"bufferView":2,"componentType":5123,"count":3,"type":"SCALAR"}],
            "meshes":[{"primitives":[{"attributes":{"POSITION":0,"TEXCOORD_0":1},"indices":2,"material":0}]}],
            "materials":[{"alphaMode":"BLEND","extensions":{"KHR_materials_unlit":{}},
              "pbrMetallicRoughness":{"baseColorTexture":{"index":0}}}],
            "textures":[{"source":0}],"images":[{"bufferView":3,"mimeType":"image/png"}]}""",
        ).toByteArray().let { it.copyOf((it.size + 3) / 4 * 4).also { padded -> padded.fill(32, it.size) } }
        // 28 bytes cover the 12-byte file header plus two 8-byte chunk headers. The file header
        // holds the magic, version 2 and the total length, followed by the JSON chunk and then the
        // BIN chunk, each preceded by its length and type.
        return ByteBuffer.allocate(28 + json.size + bin.capacity()).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x46546C67).putInt(2).putInt(28 + json.size + bin.capacity())
            .putInt(json.size).putInt(0x4E4F534A).put(json)
            .putInt(bin.capacity()).putInt(0x004E4942).put(bin.array())
            .array()
    }

    /**
     * Passes only if parse throws and the message contains the reason; a successful parse leaves
     * the error null and fails with the "got null" text.
     */
    private fun assertRejected(bytes: ByteArray, reason: String) {
        val error = runCatching { PhotoGlbParser.parse(bytes) }.exceptionOrNull()
        assertTrue("expected '$reason', got $error", error?.message?.contains(reason) == true)
    }

    @Test
    fun parsesPhotoGlb() {
        val asset = PhotoGlbParser.parse(glb())
        assertArrayEquals(intArrayOf(0, 1, 2), asset.indices)
        assertArrayEquals(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f), asset.texCoords, 0f)
        // Vertex y values span 0 to 2, giving a native height of 2 and a minimum y of 0.
        assertEquals(2f, asset.nativeHeightM)
        assertEquals(0f, asset.minY)
        assertEquals(4, asset.textureBitmap.width)
        assertEquals(8, asset.textureBitmap.height)
    }

    @Test
    fun rejectsWhatTheRendererCannotDrawSafely() {
        val good = glb()
        // Cutting the last 4 bytes makes the header's declared length disagree with the real size.
        assertRejected(good.copyOf(good.size - 4), "GLB length mismatch")
        // Four VEC3 floats need 48 bytes, more than the 36-byte view holds.
        assertRejected(glb { it.replace("\"count\":3,\"type\":\"VEC3\"", "\"count\":4,\"type\":\"VEC3\"") }, "accessor out of bounds")
        // Index 3 points at a fourth vertex, but only three positions exist.
        assertRejected(glb(indices = shortArrayOf(0, 1, 3)), "index out of range")
        assertRejected(glb(floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, Float.NaN, 0f)), "non-finite positions")
        // Every y is 0 and only z varies, so the height is zero.
        assertRejected(glb(floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)), "model height is invalid")
        assertRejected(glb { it.replace("BLEND", "OPAQUE") }, "requires alpha material")
        assertRejected(glb { it.replace("KHR_materials_unlit", "KHR_other") }, "requires KHR_materials_unlit")
        // An image that names a uri alongside its bufferView is refused, so textures come only
        // from the embedded buffer.
        assertRejected(glb { it.replace("\"bufferView\":3,", "\"uri\":\"a.png\",\"bufferView\":3,") }, "external/data URI")
    }
}
