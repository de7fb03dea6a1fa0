package com.lantedor.arapp.ar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object NativeArApi {
    // The shop backend. A run or a test points it at a stand-in with -Darapp.shopBaseUrl or by
    // setting it; relative URLs in a manifest resolve against it.
    @Volatile
    var baseUrl: String = System.getProperty("arapp.shopBaseUrl") ?: "https://shop.example"

    private const val TOKEN_HEADER = "X-AR-Launch-Token"

    fun fetchSession(token: String): NativeArSession =
        NativeArSession.fromJson(String(request("/api/ar/native-session", token), Charsets.UTF_8))

    fun fetchGlb(url: String): ByteArray = request(url)

    // Decodes at the largest power-of-two sample size that keeps the longer side at least maxSide,
    // then scales down so that neither side exceeds it.
    fun fetchBitmap(url: String?, maxSide: Int): Bitmap {
        val bytes = request(url ?: throw IOException("PNG URL missing"))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("PNG does not decode")
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSide) sampleSize *= 2
        val decoded = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        ) ?: throw IOException("PNG does not decode")
        val side = maxOf(decoded.width, decoded.height)
        if (side <= maxSide) return decoded
        val scale = maxSide.toFloat() / side
        return Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    fun postGeoQuality(token: String, sample: GeoArQualitySample) {
        request("/api/ar/native-session/geo-quality", token, sample.toJson().toString())
    }

    // GET, or POST of a JSON body. Any status outside 2xx throws.
    private fun request(url: String, token: String? = null, jsonBody: String? = null): ByteArray {
        val connection = URL(URL("$baseUrl/"), url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (token != null) connection.setRequestProperty(TOKEN_HEADER, token)
            if (jsonBody != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code from ${connection.url.path}")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
