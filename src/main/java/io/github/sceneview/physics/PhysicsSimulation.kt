package io.github.sceneview.physics

import dev.romainguy.kotlin.math.Float3
import kotlin.math.abs

/** Contact velocity below which the body is considered at rest. */
const val SLEEP_THRESHOLD = 0.05f

/** Downward acceleration in m/s². */
const val GRAVITY = -9.8f

/**
 * Advances the [PhysicsState] by one time step.
 *
 * Applies gravity, integrates position from velocity, and resolves floor
 * collision when the body dips below [PhysicsState.floorY] + [PhysicsState.radius].
 *
 *  - On contact the vertical velocity is reflected (× [PhysicsState.restitution]).
 *  - Resting bodies retain their XZ velocity.
 *  - Bodies in [PhysicsState.isAsleep] are returned unchanged.
 *
 * @param state Current state snapshot.
 * @param deltaSeconds Time elapsed since last step, in seconds.
 * @return Updated [PhysicsState].
 */
public fun simulateStep(state: PhysicsState, deltaSeconds: Float): PhysicsState {
    if (state.isAsleep) return state
    // Clamp delta to avoid large jumps on dropped frames
    val dt = deltaSeconds.coerceIn(0f, 0.05f)

    val newVelocity = Float3(
        state.velocity.x,
        state.velocity.y + GRAVITY * dt,
        state.velocity.z
    )

    val newPosition = Float3(
        state.position.x + newVelocity.x * dt,
        state.position.y + newVelocity.y * dt,
        state.position.z + newVelocity.z * dt
    )

    val contactY = state.floorY + state.radius

    return if (newPosition.y < contactY) {
        val penetratingPosition = Float3(newPosition.x, contactY, newPosition.z)
        val bounceVelocity = -newVelocity.y * state.restitution

        if (abs(bounceVelocity) < SLEEP_THRESHOLD) {
            // Settled: clamp to floor, zero vertical velocity, keep XZ velocity.
            state.copy(
                position = penetratingPosition,
                velocity = Float3(newVelocity.x, 0f, newVelocity.z),
                isAsleep = true
            )
        } else {
            state.copy(
                position = penetratingPosition,
                velocity = Float3(newVelocity.x, bounceVelocity, newVelocity.z)
            )
        }
    } else {
        state.copy(position = newPosition, velocity = newVelocity)
    }
}

/**
 * Overload of [simulateStep] that resolves **dynamic** collision surfaces.
 *
 * Behaves identically to the primary overload, with two key differences:
 *  - [floorLookup] is queried each step with the post-integration `(x, y, z, radius)`;
 *    a non-null result overrides [PhysicsState.floorY] for this step.
 *  - A **dynamic** surface never enters the resting/sleep state. Only the
 *    static floor (null lookup) can transition a moving body into [PhysicsState.isAsleep].
 *
 * @param state Current state snapshot.
 * @param deltaSeconds Time elapsed since last step, in seconds.
 * @param floorLookup Resolver returning the collision-surface Y at `(x, y, z, radius)`,
 *   or `null` to fall back to [PhysicsState.floorY] (static floor semantics).
 * @return Updated [PhysicsState].
 */
public fun simulateStep(
    state: PhysicsState,
    deltaSeconds: Float,
    floorLookup: (x: Float, y: Float, z: Float, radius: Float) -> Float?
): PhysicsState {
    if (state.isAsleep) return state
    val dt = deltaSeconds.coerceIn(0f, 0.05f)

    val newVelocity = Float3(
        state.velocity.x,
        state.velocity.y + GRAVITY * dt,
        state.velocity.z
    )
    val newPosition = Float3(
        state.position.x + newVelocity.x * dt,
        state.position.y + newVelocity.y * dt,
        state.position.z + newVelocity.z * dt
    )

    val dynamic = floorLookup(newPosition.x, newPosition.y, newPosition.z, state.radius)
    val surfaceY = dynamic ?: state.floorY
    val contactY = surfaceY + state.radius

    return if (newPosition.y < contactY) {
        val penetratingPosition = Float3(newPosition.x, contactY, newPosition.z)
        val bounceVelocity = -newVelocity.y * state.restitution
        val canSleep = dynamic == null

        if (canSleep && abs(bounceVelocity) < SLEEP_THRESHOLD) {
            state.copy(
                position = penetratingPosition,
                velocity = Float3(newVelocity.x, 0f, newVelocity.z),
                isAsleep = true
            )
        } else {
            state.copy(
                position = penetratingPosition,
                velocity = Float3(newVelocity.x, bounceVelocity, newVelocity.z)
            )
        }
    } else {
        state.copy(position = newPosition, velocity = newVelocity)
    }
}

/**
 * Applies a velocity impulse (e.g. from a pointer drag gesture) to a physics body.
 *
 * Instantaneously changes [PhysicsState.velocity] by [impulse] and clears
 * [PhysicsState.isAsleep] so gravity resumes on the next [simulateStep] tick.
 *
 * @param state Current physics state.
 * @param impulse Velocity delta in m/s.
 * @return Updated [PhysicsState] with combined velocity and cleared sleep state.
 */
public fun applyImpulse(state: PhysicsState, impulse: Float3): PhysicsState {
    return state.copy(
        velocity = Float3(
            state.velocity.x + impulse.x,
            state.velocity.y + impulse.y,
            state.velocity.z + impulse.z
        ),
        isAsleep = false
    )
}
