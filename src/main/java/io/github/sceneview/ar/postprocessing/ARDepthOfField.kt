package io.github.sceneview.ar.postprocessing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import com.google.android.filament.View
import com.google.ar.core.Frame
import io.github.sceneview.ar.arcore.hitTestDepth
import io.github.sceneview.components.CameraComponent

// Realistic depth of field for AR: focus on a surface or virtual object and blur the rest of the
// scene, using Filament's view-level post-process DoF pass.

// Upper bound applied to the DoF "blur strength" before it is used as Filament's cocScale.
const val MAX_BLUR_STRENGTH = 8.0f

// Lower bound on focusDepth. Guards against a degenerate 0/negative depth putting the focus plane
// on or behind the camera.
const val MIN_FOCUS_DEPTH_METERS = 0.01f

/**
 * Clamps [blurStrength] into [0, MAX_BLUR_STRENGTH] so the result can be used directly as
 * Filament's cocScale.
 */
fun cocScaleForBlurStrength(blurStrength: Float): Float =
    blurStrength.coerceIn(0f, MAX_BLUR_STRENGTH)

/**
 * [focusDepth] sanitized for the camera focus distance: anything non-finite or at/below
 * [MIN_FOCUS_DEPTH_METERS] becomes that minimum.
 */
fun sanitizedFocusDepth(focusDepth: Float): Float = if (!focusDepth.isFinite() || focusDepth <= MIN_FOCUS_DEPTH_METERS) {
    MIN_FOCUS_DEPTH_METERS
} else {
    focusDepth
}

/**
 * Applies [options] to this [View]: drives the AR [camera]'s focus distance from [options]
 * (sanitized, so an impossible depth never reaches Filament) and toggles Filament's built-in DoF
 * post-processing pass with a cocScale derived from the requested blur strength.
 *
 * [arDepthOfField] is the Compose wrapper around this call.
 */
fun View.applyARDepthOfField(camera: CameraComponent, options: ARDepthOfFieldOptions) {
    if (options.enabled) {
        camera.camera.focusDistance = sanitizedFocusDepth(options.focusDepth)
        // Modify the options object and assign it back so the view picks up the change.
        depthOfFieldOptions = depthOfFieldOptions.apply {
            enabled = true
            cocScale = cocScaleForBlurStrength(options.blurStrength)
        }
    } else {
        depthOfFieldOptions = depthOfFieldOptions.apply { enabled = false }
    }
}

/**
 * Reactive Compose wiring for [applyARDepthOfField]: re-applies [options] after every successful
 * composition, and disables the DoF pass when [options] has
 * [ARDepthOfFieldOptions.enabled] == false.
 */
@Composable
fun arDepthOfField(view: View, camera: CameraComponent, options: ARDepthOfFieldOptions) {
    SideEffect {
        view.applyARDepthOfField(camera, options)
    }
}

/**
 * Convenience: derives a [ARDepthOfFieldOptions.focusDepth] from an ARCore [Frame] by
 * depth hit-testing the screen pixel at [xPx]/[yPx].
 * Returns null when nothing is hit; callers should fall back to a fixed depth in that case.
 */
fun Frame.depthFocusDistance(xPx: Float, yPx: Float): Float? =
    hitTestDepth(this, xPx, yPx)?.distance
