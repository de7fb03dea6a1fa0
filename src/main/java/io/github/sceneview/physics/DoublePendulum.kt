package io.github.sceneview.physics

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

const val HALF_PI: Float = (PI / 2.0).toFloat()

/** Default gravitational acceleration in m/s². */
const val DEFAULT_GRAVITY = 9.8f

/**
 * Simulates a chaotic double pendulum using semi-implicit Euler integration.
 *
 * The double pendulum is a classic chaotic system: small changes in initial
 * conditions lead to vastly different trajectories. This implementation uses
 * sub-stepping for numerical stability and supports velocity damping.
 *
 * Physics equations derived from Lagrangian mechanics for a double pendulum
 * with two point masses.
 *
 * Usage:
 * ```
 * var state = DoublePendulumState()
 * while (true) { // on each frame
 *     state = DoublePendulum.step(state, deltaSeconds)
 * }
 * ```
 */
object DoublePendulum {
    /** Maximum time step for each integration sub-step (approx. 1/240 second). */
    const val MAX_TIME_STEP = 1f / 240f

    /**
     * Advances the pendulum simulation by one frame.
     *
     * Internally sub-steps into smaller time intervals for numerical stability.
     * The frame delta is capped at one second.
     *
     * @param state Current pendulum state.
     * @param deltaSeconds Time since last step, in seconds.
     * @return Updated pendulum state.
     */
    fun step(state: DoublePendulumState, deltaSeconds: Float): DoublePendulumState {
        if (deltaSeconds <= 0f) return state

        val clampedDelta = deltaSeconds.coerceAtMost(1f)
        var current = state
        var remaining = clampedDelta

        while (remaining > 0f) {
            val dt = remaining.coerceAtMost(MAX_TIME_STEP)
            current = integrate(current, dt)
            remaining -= dt
        }

        return current
    }

    /**
     * Performs a single semi-implicit Euler integration step for the double pendulum.
     *
     * Returns the state unchanged when the equations of motion are degenerate
     * (zero denominator).
     */
    private fun integrate(state: DoublePendulumState, dt: Float): DoublePendulumState {
        val l1 = state.link1.length
        val l2 = state.link2.length
        val m1 = state.link1.mass
        val m2 = state.link2.mass
        val g = state.gravity

        val a1 = state.link1.angle
        val w1 = state.link1.angularVelocity
        val a2 = state.link2.angle
        val w2 = state.link2.angularVelocity

        // Compute angular accelerations
        val dTheta = a1 - a2
        val cosD = cos(dTheta)
        val sinD = sin(dTheta)

        val denom1 = (2f * m1 + m2 - m2 * cos(2f * dTheta)) * l1
        val denom2 = (2f * m1 + m2 - m2 * cos(2f * dTheta)) * l2

        if (denom1 == 0f || denom2 == 0f) return state

        val alpha1 =
            (-g * (2f * m1 + m2) * sin(a1) - m2 * g * sin(a1 - 2f * a2) -
                2f * sinD * m2 * (w2 * w2 * l2 + w1 * w1 * l1 * cosD)) / denom1

        val alpha2 =
            (2f * sinD *
                (w1 * w1 * l1 * (m1 + m2) + g * (m1 + m2) * cos(a1) + w2 * w2 * l2 * m2 * cosD)) /
                denom2

        // Apply damping and update angular velocities, then advance angles with the new velocities
        val dampingFactor = (1f - state.damping * dt).coerceIn(0f, 1f)
        val newW1 = (w1 + alpha1 * dt) * dampingFactor
        val newW2 = (w2 + alpha2 * dt) * dampingFactor

        val newA1 = a1 + newW1 * dt
        val newA2 = a2 + newW2 * dt

        return state.copy(
            link1 = state.link1.copy(angle = newA1, angularVelocity = newW1),
            link2 = state.link2.copy(angle = newA2, angularVelocity = newW2),
        )
    }
}
