package io.github.sceneview.physics

import dev.romainguy.kotlin.math.Float3

/**
 * Lightweight physics state for a single dynamic body.
 *
 * @param position Current world-space position of the body.
 * @param velocity Current velocity in meters/second.
 * @param restitution Bounce coefficient 0-1 (0 = dead stop, 1 = perfect bounce).
 * @param radius Half-size of the body ≈ bounding-sphere radius in metres.
 */
public data class PhysicsState(
    val position: Float3 = Float3(0f, 0f, 0f),
    val velocity: Float3 = Float3(0f, 0f, 0f),
    val restitution: Float = 0.6f,
    val floorY: Float = 0f,
    val radius: Float = 0f,
    /**
     * When `true` the body is resting on the floor with zero vertical velocity.
     * [simulateStep] skips all computation and returns the state unchanged.
     * Cleared automatically when [applyImpulse] is called so the body can be
     * launched again after settling.
     */
    val isAsleep: Boolean = false,
)
