/*
 * One item of a memory scene: its order, placement, display size and asset URLs.
 */
package com.lantedor.arapp.ar

data class NativeArSceneItem(
    val orderUid: String,
    val displayHeightM: Float,
    val localDisplayDistanceM: Float,
    val angleDeg: Float,
    val transparentPngUrl: String,
    val glbUrl: String?,
    val requestedAssetMode: String,
    val assetKind: String,
    val generator: String,
)
