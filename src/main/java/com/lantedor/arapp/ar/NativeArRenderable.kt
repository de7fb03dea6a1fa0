package com.lantedor.arapp.ar

import android.graphics.Bitmap

// A PNG billboard, or a PHOTO AR GLB with its texture; error keeps why a GLB fell back to the PNG.
data class NativeArRenderable(
    val bitmap: Bitmap,
    val photoGlb: PhotoGlbAsset?,
    val error: String? = null,
) {
    val usesGlb: Boolean
        get() = photoGlb != null
}
