package io.github.sceneview.physics

import dev.romainguy.kotlin.math.Float3
import kotlin.math.cos
import kotlin.math.sin

/**
 * Immutable snapshot of a double pendulum's state at a single point in time.
 *
 * @param link1 First link (connected to pivot).
 * @param link2 Second link (connected to end of [link1]).
 * @param pivot Fixed pivot position in world coordinates.
 * @param gravity Gravitational acceleration in m/s² (default 9.8).
 * @param damping Velocity damping factor (0 = no damping).
 *   Applied as `velocity *= (1 - damping * deltaTime)` each sub-step, with the factor clamped to 0..1.
 */
data class DoublePendulumState(
    val link1: DoublePendulumLink = DoublePendulumLink(),
    val link2: DoublePendulumLink = DoublePendulumLink(),
    val pivot: Float3 = Float3(0f, 0f, 0f),
    val gravity: Float = DEFAULT_GRAVITY,
    val damping: Float = 0f,
) {
    /** World position of the first joint (end of link 1). */
    val joint: Float3
        get() = Float3(
            pivot.x + link1.length * sin(link1.angle),
            pivot.y - link1.length * cos(link1.angle),
            pivot.z,
        )

    /** World position of the second link tip (end of link 2). */
    val tip: Float3
        get() {
            val j = joint
            return Float3(
                j.x + link2.length * sin(link2.angle),
                j.y - link2.length * cos(link2.angle),
                j.z,
            )
        }

    /** Total energy of the system (kinetic + potential) in joules. */
    val totalEnergy: Float
        get() {
            val l1 = link1.length
            val l2 = link2.length
            val m1 = link1.mass
            val m2 = link2.mass
            val w1 = link1.angularVelocity
            val w2 = link2.angularVelocity

            // Kinetic energy
            val v1sq = l1 * w1 * (l1 * w1)
            val v2sq = l1 * w1 * (l1 * w1) + l2 * w2 * (l2 * w2) +
                2f * l1 * l2 * w1 * w2 * cos(link1.angle - link2.angle)
            val ke = 0.5f * m1 * v1sq + 0.5f * m2 * v2sq

            // Potential energy (y measured upward from pivot)
            val h1 = -l1 * cos(link1.angle)
            val h2 = h1 - l2 * cos(link2.angle)
            val pe = gravity * m1 * h1 + gravity * m2 * h2

            return ke + pe
        }
}
