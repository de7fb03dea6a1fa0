package io.github.sceneview.ar.postprocessing

/**
 * Configuration for the depth-of-field (bokeh) post-process pass on the AR camera view.
 *
 * @property focusDepth Distance in meters from the camera to the surface to keep in sharp focus.
 * Must be finite; it is additionally clamped by [sanitizedFocusDepth] when applied.
 *
 * @property blurStrength How strong the blur appears, mapped onto the DoF pass's
 * circle-of-confusion scale (see [cocScaleForBlurStrength]). Must be finite. Defaults to 1.0.
 *
 * @property enabled `false` turns the DoF post-process pass off entirely. Defaults to `true`.
 *
 * @see cocScaleForBlurStrength
 * @see io.github.sceneview.ar.arcore.hitTestDepth
 */
data class ARDepthOfFieldOptions(
    val focusDepth: Float,
    val blurStrength: Float = 1.0f,
    val enabled: Boolean = true
) {
    init {
        require(focusDepth.isFinite()) { "focusDepth must be finite, was $focusDepth" }
        require(blurStrength.isFinite()) { "blurStrength must be finite, was $blurStrength" }
    }
}
