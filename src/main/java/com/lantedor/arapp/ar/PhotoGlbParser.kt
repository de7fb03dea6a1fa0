/*
 * Turns a binary glTF byte array that holds exactly one textured, unlit, alpha-blended mesh into a
 * PhotoGlbAsset: flat position, UV and index arrays, a decoded Bitmap, the lowest Y and the mesh
 * height. parse walks the GLB header and chunks, then checks that the JSON has one buffer, one
 * mesh, one primitive and a suitable material before passing accessor and image indices to the
 * private readers. Each reader looks up its bufferView and checks byte ranges against the BIN
 * chunk before reading. The object keeps no state; every helper takes the parsed JSON and the BIN
 * bytes as arguments.
 */
package com.lantedor.arapp.ar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

object PhotoGlbParser {
    private const val GLB_MAGIC = 0x46546C67
    private const val JSON_CHUNK = 0x4E4F534A
    private const val BIN_CHUNK = 0x004E4942
    private const val FLOAT = 5126
    private const val UNSIGNED_BYTE = 5121
    private const val UNSIGNED_SHORT = 5123
    private const val UNSIGNED_INT = 5125
    /**
     * These caps bound the arrays built from counts in the file: 200,000 vertices give at most a
     * 600,000-float position array.
     */
    private const val MAX_VERTICES = 200_000
    private const val MAX_INDICES = 600_000
    private const val MAX_TEXTURE_SIDE = 2048
    /**
     * Limits the encoded image bytes, which are checked before any decoding.
     */
    private const val MAX_TEXTURE_BYTES = 24 * 1024 * 1024

    /**
     * Returns a fully checked asset, or throws through require/error on the first rule that fails.
     * The 28-byte minimum is the 12-byte header plus two 8-byte chunk headers.
     */
    fun parse(bytes: ByteArray): PhotoGlbAsset {
        require(bytes.size >= 28) { "GLB is too small" }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The three header ints are read in order: magic, container version, and total length,
        // which must equal the array size exactly.
        require(buffer.int == GLB_MAGIC) { "invalid GLB magic" }
        require(buffer.int == 2) { "unsupported GLB version" }
        require(buffer.int == bytes.size) { "GLB length mismatch" }
        var jsonChunk: ByteArray? = null
        var binChunk: ByteArray? = null
        // Each chunk is an 8-byte length/type header followed by its data. The loop copies every
        // chunk, keeps only the first JSON and first BIN chunk, and ignores other types.
        while (buffer.remaining() >= 8) {
            val length = buffer.int
            val type = buffer.int
            require(length >= 0 && length <= buffer.remaining()) { "invalid GLB chunk length" }
            val chunk = ByteArray(length).also(buffer::get)
            when (type) {
                JSON_CHUNK -> if (jsonChunk == null) jsonChunk = chunk
                BIN_CHUNK -> if (binChunk == null) binChunk = chunk
            }
        }
        // The loop stops when fewer than 8 bytes remain, so any 1 to 7 leftover bytes fail here.
        require(buffer.remaining() == 0) { "trailing GLB bytes" }
        // Trailing NUL and whitespace padding is trimmed before the JSON is parsed.
        val json = JSONObject(
            String(jsonChunk ?: error("GLB JSON chunk missing"), Charsets.UTF_8)
                .trimEnd('\u0000', ' ', '\n', '\r', '\t'),
        )
        // Only asset versions starting with "2" pass. A missing asset or version evaluates to
        // false through the safe calls.
        require(json.optJSONObject("asset")?.optString("version")?.startsWith("2") == true) {
            "unsupported glTF asset version"
        }
        val bin = binChunk ?: error("GLB BIN chunk missing")
        val buffers = json.optJSONArray("buffers") ?: error("glTF buffers missing")
        require(buffers.length() == 1) { "PHOTO AR requires one embedded buffer" }
        // byteLength may be smaller than the BIN chunk, which allows padding, but not larger. A
        // missing value defaults to -1 and fails.
        val bufferLength = buffers.getJSONObject(0).optInt("byteLength", -1)
        require(bufferLength in 0..bin.size) { "glTF buffer length is invalid" }

        // The structure and material checks run before any vertex data is read, so a rejected file
        // allocates no vertex arrays.
        val primitive = firstPrimitive(json)
        validateMaterial(json, primitive)
        val attributes = primitive.getJSONObject("attributes")
        val positionAccessor = attributes.getInt("POSITION")
        val uvAccessor = attributes.getInt("TEXCOORD_0")
        // Positions come back as x,y,z triples and UVs as u,v pairs. For example, 30 position
        // floats give vertexCount 10, so the UVs must then hold 20 floats.
        val positions = readFloatAccessor(json, bin, positionAccessor, "VEC3", 3, MAX_VERTICES)
        val uvs = readFloatAccessor(json, bin, uvAccessor, "VEC2", 2, MAX_VERTICES)
        val vertexCount = positions.size / 3
        require(uvs.size / 2 == vertexCount) { "POSITION/TEXCOORD_0 count mismatch" }
        require(vertexCount >= 3) { "PHOTO AR mesh has too few vertices" }
        // Without an indices entry, the vertices are used in order as a triangle list, so the
        // vertex count itself must be a multiple of three to pass the next check.
        val indices = if (primitive.has("indices")) {
            readIndexAccessor(json, bin, primitive.getInt("indices"), MAX_INDICES)
        } else {
            IntArray(vertexCount) { it }
        }
        require(indices.size >= 3 && indices.size % 3 == 0) { "PHOTO AR indices are not triangles" }
        // Every index must address a real vertex, so later code can index the arrays without
        // further checks.
        indices.forEach { index ->
            require(index in 0 until vertexCount) { "PHOTO AR index out of range" }
        }

        // The scan moves one vertex at a time, tracks only the Y range, and rejects NaN or
        // infinite coordinates.
        var minY = Float.POSITIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        var posIndex = 0
        while (posIndex < positions.size) {
            val x = positions[posIndex]
            val y = positions[posIndex + 1]
            val z = positions[posIndex + 2]
            require(x.isFinite() && y.isFinite() && z.isFinite()) { "PHOTO AR contains non-finite positions" }
            minY = min(minY, y)
            maxY = max(maxY, y)
            posIndex += 3
        }
        require(uvs.all(Float::isFinite)) { "PHOTO AR contains non-finite UVs" }
        // The height is the vertical span in model units. For example, Y from -0.2 to 1.6 gives
        // 1.8. It must lie strictly between 0.01 and 500.
        val nativeHeight = maxY - minY
        require(nativeHeight.isFinite() && nativeHeight > 0.01f && nativeHeight < 500f) {
            "PHOTO AR model height is invalid"
        }

        val textureBytes = readBaseColorImage(json, bin, primitive)
        require(textureBytes.size in 1..MAX_TEXTURE_BYTES) { "PHOTO AR texture is too large" }
        // This first pass only reads the image size through inJustDecodeBounds and returns no
        // bitmap. outWidth and outHeight stay non-positive if the bytes are not a decodable image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(textureBytes, 0, textureBytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "PHOTO AR embedded texture dimensions are invalid" }
        // Downsample by powers of two until both sides fit the maximum texture side.
        var sampleSize = 1
        // Integer division is used here. A 5000x3000 image fails at 1 (5000) and at 2 (2500), then
        // fits at 4 (1250 by 750), so sampleSize ends at 4.
        while (bounds.outWidth / sampleSize > MAX_TEXTURE_SIDE || bounds.outHeight / sampleSize > MAX_TEXTURE_SIDE) {
            sampleSize *= 2
        }
        // The second pass really decodes the image, using the chosen sample size and ARGB_8888,
        // which keeps an alpha channel. A null result becomes an error.
        val texture = BitmapFactory.decodeByteArray(
            textureBytes,
            0,
            textureBytes.size,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: error("PHOTO AR embedded texture decode failed")

        return PhotoGlbAsset(
            positions = positions,
            texCoords = uvs,
            indices = indices,
            textureBitmap = texture,
            nativeHeightM = nativeHeight,
            minY = minY,
        )
    }

    /**
     * Files with zero meshes or primitives, or with several, are rejected rather than one being
     * picked, so the returned primitive is the whole model.
     */
    private fun firstPrimitive(json: JSONObject): JSONObject {
        val meshes = json.optJSONArray("meshes") ?: error("glTF meshes missing")
        require(meshes.length() == 1) { "PHOTO AR requires one mesh" }
        val primitives = meshes.getJSONObject(0).optJSONArray("primitives") ?: error("glTF primitives missing")
        require(primitives.length() == 1) { "PHOTO AR requires one primitive" }
        return primitives.getJSONObject(0)
    }

    /**
     * Requires an explicit, in-range material index, the presence of the KHR_materials_unlit key
     * (its content is not inspected), and an alphaMode of BLEND or MASK. A missing alphaMode
     * defaults to OPAQUE and fails.
     */
    private fun validateMaterial(json: JSONObject, primitive: JSONObject) {
        val materialIndex = primitive.optInt("material", -1)
        require(materialIndex >= 0) { "PHOTO AR material missing" }
        val materials = json.optJSONArray("materials") ?: error("glTF materials missing")
        require(materialIndex < materials.length()) { "PHOTO AR material index invalid" }
        val material = materials.getJSONObject(materialIndex)
        val extensions = material.optJSONObject("extensions")
        require(extensions?.has("KHR_materials_unlit") == true) { "PHOTO AR requires KHR_materials_unlit" }
        val alphaMode = material.optString("alphaMode", "OPAQUE")
        require(alphaMode == "BLEND" || alphaMode == "MASK") { "PHOTO AR requires alpha material" }
    }

    /**
     * Follows material, then baseColorTexture, then the texture's source, then the image, then its
     * bufferView, and returns the raw encoded image bytes. It uses getInt and getJSONArray without
     * its own checks, so it depends on validateMaterial having passed first.
     */
    private fun readBaseColorImage(
        json: JSONObject,
        bin: ByteArray,
        primitive: JSONObject,
    ): ByteArray {
        val materialIndex = primitive.getInt("material")
        val material = json.getJSONArray("materials").getJSONObject(materialIndex)
        val pbr = material.optJSONObject("pbrMetallicRoughness")
            ?: error("PHOTO AR PBR block missing")
        val baseTexture = pbr.optJSONObject("baseColorTexture")
        val textureIndex = baseTexture?.optInt("index", -1) ?: -1
        require(textureIndex >= 0) { "PHOTO AR baseColorTexture missing" }
        val textures = json.optJSONArray("textures") ?: error("glTF textures missing")
        require(textureIndex < textures.length()) { "PHOTO AR texture index invalid" }
        val imageIndex = textures.getJSONObject(textureIndex).optInt("source", -1)
        val images = json.optJSONArray("images") ?: error("glTF images missing")
        require(imageIndex in 0 until images.length()) { "PHOTO AR image source invalid" }
        val image = images.getJSONObject(imageIndex)
        // Images must be embedded through a bufferView. Any uri is refused, and so are mime types
        // other than PNG, WebP and JPEG.
        require(!image.has("uri")) { "PHOTO AR external/data URI images are not accepted" }
        val bufferView = image.optInt("bufferView", -1)
        require(bufferView >= 0) { "PHOTO AR image bufferView missing" }
        val mimeType = image.optString("mimeType", "")
        require(mimeType in setOf("image/png", "image/webp", "image/jpeg")) {
            "unsupported PHOTO AR texture type"
        }
        return readBufferView(json, bin, bufferView)
    }

    /**
     * Reads count elements of `components` little-endian floats each, following the view's stride,
     * into a tightly packed array. For example, count 4 of VEC3 gives 12 floats.
     */
    private fun readFloatAccessor(
        json: JSONObject,
        bin: ByteArray,
        accessorIndex: Int,
        expectedType: String,
        components: Int,
        maxCount: Int,
    ): FloatArray {
        val accessors = json.optJSONArray("accessors") ?: error("glTF accessors missing")
        require(accessorIndex in 0 until accessors.length()) { "glTF accessor index invalid" }
        val accessor = accessors.getJSONObject(accessorIndex)
        require(accessor.optInt("componentType", -1) == FLOAT) { "PHOTO AR float accessor type invalid" }
        require(accessor.optString("type") == expectedType) { "PHOTO AR accessor shape invalid" }
        require(!accessor.has("sparse")) { "sparse accessors are not supported in PHOTO AR" }
        val count = accessor.optInt("count", -1)
        require(count in 1..maxCount) { "PHOTO AR accessor count invalid" }
        val view = accessor.optInt("bufferView", -1)
        require(view >= 0) { "PHOTO AR accessor bufferView missing" }
        val bufferView = bufferView(json, view)
        require(bufferView.optInt("buffer", 0) == 0) { "PHOTO AR external buffer is not supported" }
        val viewOffset = bufferView.optInt("byteOffset", 0)
        val viewLength = bufferView.optInt("byteLength", -1)
        val accessorOffset = accessor.optInt("byteOffset", 0)
        val componentBytes = components * 4
        // The default stride equals the element size, so packed elements are read back to back. A
        // larger stride skips interleaved bytes between elements.
        val stride = bufferView.optInt("byteStride", componentBytes)
        require(viewOffset >= 0 && viewLength >= 0) { "PHOTO AR bufferView range invalid" }
        // A stride that is a multiple of 4 keeps every float on a 4-byte step from the start.
        require(stride >= componentBytes && stride % 4 == 0) { "PHOTO AR accessor stride invalid" }
        // The last element starts at start + stride*(count-1) and ends componentBytes later. For
        // example, start 0, stride 12 and count 10 give end 120. The Long math stops stride times
        // count from wrapping. start >= viewOffset rejects a negative accessor offset.
        val start = viewOffset + accessorOffset
        val end = start + stride.toLong() * (count - 1) + componentBytes
        require(start >= viewOffset && end <= viewOffset.toLong() + viewLength && end <= bin.size) {
            "PHOTO AR accessor out of bounds"
        }

        // The absolute getFloat(offset) calls never move the buffer position, so one wrapper
        // serves every read.
        val floatBuffer = ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN)
        val values = FloatArray(count * components)
        var output = 0
        repeat(count) { item ->
            var offset = start + item * stride
            repeat(components) {
                values[output++] = floatBuffer.getFloat(offset)
                offset += 4
            }
        }
        return values
    }

    /**
     * Applies the same range checks as the float reader to 1-, 2- or 4-byte unsigned scalars, and
     * widens each one to Int.
     */
    private fun readIndexAccessor(
        json: JSONObject,
        bin: ByteArray,
        accessorIndex: Int,
        maxCount: Int,
    ): IntArray {
        val accessors = json.optJSONArray("accessors") ?: error("glTF accessors missing")
        require(accessorIndex in 0 until accessors.length()) { "glTF index accessor invalid" }
        val accessor = accessors.getJSONObject(accessorIndex)
        require(accessor.optString("type") == "SCALAR") { "PHOTO AR indices must be SCALAR" }
        require(!accessor.has("sparse")) { "sparse indices are not supported in PHOTO AR" }
        val componentType = accessor.optInt("componentType", -1)
        // The element size also serves as the default stride.
        val componentBytes = when (componentType) {
            UNSIGNED_BYTE -> 1
            UNSIGNED_SHORT -> 2
            UNSIGNED_INT -> 4
            else -> error("unsupported PHOTO AR index component type")
        }
        val count = accessor.optInt("count", -1)
        require(count in 1..maxCount) { "PHOTO AR index count invalid" }
        val view = accessor.optInt("bufferView", -1)
        require(view >= 0) { "PHOTO AR index bufferView missing" }
        val bufferView = bufferView(json, view)
        require(bufferView.optInt("buffer", 0) == 0) { "PHOTO AR external buffer is not supported" }
        val viewOffset = bufferView.optInt("byteOffset", 0)
        val viewLength = bufferView.optInt("byteLength", -1)
        val accessorOffset = accessor.optInt("byteOffset", 0)
        val stride = bufferView.optInt("byteStride", componentBytes)
        require(viewOffset >= 0 && viewLength >= 0) { "PHOTO AR bufferView range invalid" }
        require(stride >= componentBytes) { "PHOTO AR index stride invalid" }
        val start = viewOffset + accessorOffset
        val end = start + stride.toLong() * (count - 1) + componentBytes
        require(start >= viewOffset && end <= viewOffset.toLong() + viewLength && end <= bin.size) {
            "PHOTO AR index accessor out of bounds"
        }

        val byteBuffer = ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN)
        return IntArray(count) { item ->
            val offset = start + item * stride
            when (componentType) {
                // Masking restores the unsigned value: byte 0xFF reads as -1 and becomes 255, and
                // short 0xFFFF becomes 65535.
                UNSIGNED_BYTE -> byteBuffer.get(offset).toInt() and 0xFF
                UNSIGNED_SHORT -> byteBuffer.getShort(offset).toInt() and 0xFFFF
                UNSIGNED_INT -> {
                    // Unsigned 32-bit values are widened to Long, and anything above Int.MAX_VALUE
                    // is rejected because an IntArray cannot hold it.
                    val value = byteBuffer.getInt(offset).toLong() and 0xFFFF_FFFFL
                    require(value <= Int.MAX_VALUE) { "PHOTO AR index exceeds Android range" }
                    value.toInt()
                }
                else -> error("unreachable")
            }
        }
    }

    /**
     * Copies the whole view's bytes. offset + length is summed as a Long so the bound check does
     * not wrap. A missing byteLength becomes -1 and fails.
     */
    private fun readBufferView(json: JSONObject, bin: ByteArray, viewIndex: Int): ByteArray {
        val view = bufferView(json, viewIndex)
        require(view.optInt("buffer", 0) == 0) { "PHOTO AR external buffer is not supported" }
        val offset = view.optInt("byteOffset", 0)
        val length = view.optInt("byteLength", -1)
        require(offset >= 0 && length >= 0 && offset.toLong() + length <= bin.size) {
            "PHOTO AR bufferView out of bounds"
        }
        return bin.copyOfRange(offset, offset + length)
    }

    /**
     * This is the shared bufferViews lookup used by all three readers, and it range-checks the
     * index before returning the entry.
     */
    private fun bufferView(json: JSONObject, viewIndex: Int): JSONObject {
        val views = json.optJSONArray("bufferViews") ?: error("glTF bufferViews missing")
        require(viewIndex in 0 until views.length()) { "glTF bufferView index invalid" }
        return views.getJSONObject(viewIndex)
    }
}
