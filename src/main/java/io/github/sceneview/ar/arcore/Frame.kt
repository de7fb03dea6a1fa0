package io.github.sceneview.ar.arcore

import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane

/** The planes this frame updated. */
public fun Frame.getUpdatedPlanes(): Collection<Plane> = getUpdatedTrackables(Plane::class.java)

/**
 * Hit-tests [frame] at the screen pixel [xPx]/[yPx] and returns the nearest hit on a [DepthPoint],
 * or null when the depth map gives none there (depth off, or no depth at that pixel).
 */
public fun hitTestDepth(frame: Frame, xPx: Float, yPx: Float): HitResult? =
    frame.hitTest(xPx, yPx)
        .filter { it.trackable is DepthPoint }
        .minByOrNull { it.distance }
