/*
 * Bundles mesh arrays (positions, texture coordinates, indices) with a texture bitmap and two
 * float values.
 */
package com.lantedor.arapp.ar

import android.graphics.Bitmap

data class PhotoGlbAsset(
    val positions: FloatArray,
    val texCoords: FloatArray,
    val indices: IntArray,
    val textureBitmap: Bitmap,
    val nativeHeightM: Float,
    val minY: Float,
)
