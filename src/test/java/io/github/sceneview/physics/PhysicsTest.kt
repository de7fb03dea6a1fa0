/*
 * Drives the single-body step, applyImpulse and the double pendulum stepper as pure functions.
 * Each test builds a state, advances it by fixed time steps and checks the state that comes back.
 */
package io.github.sceneview.physics

import dev.romainguy.kotlin.math.Float3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class PhysicsTest {

    @Test
    fun aFallingBodyBouncesOffTheFloor() {
        val state = PhysicsState(position = Float3(0f, 0.1f, 0f), velocity = Float3(0f, -5f, 0f), restitution = 0.5f)
        val next = simulateStep(state, 0.05f)
        assertEquals(0f, next.position.y, 0f)
        // The expected speed assumes gravity of 9.8 is added over the step before the bounce
        // scales it, so (5 + 0.49) × 0.5 = 2.745 upward.
        assertEquals((5f + 9.8f * 0.05f) * 0.5f, next.velocity.y, 1e-4f)
        assertFalse(next.isAsleep)
    }

    @Test
    fun aSettledBodySleepsOnTheStaticFloorOnlyAndAnImpulseWakesIt() {
        val resting = PhysicsState(velocity = Float3(1f, 0f, 0f), restitution = 0f)
        val asleep = simulateStep(resting, 0.016f)
        assertTrue(asleep.isAsleep)
        assertEquals(Float3(1f, 0f, 0f), asleep.velocity)
        // Stepping a sleeping body returns the very same instance, not a copy.
        assertSame(asleep, simulateStep(asleep, 0.016f))
        assertTrue(simulateStep(resting, 0.016f) { _, _, _, _ -> null }.isAsleep)
        // A trailing lambda that yields null still lets the resting body sleep, while one that
        // yields 0f keeps it awake.
        assertFalse(simulateStep(resting, 0.016f) { _, _, _, _ -> 0f }.isAsleep)

        val woken = applyImpulse(asleep, Float3(0f, 2f, 0f))
        assertFalse(woken.isAsleep)
        assertTrue(simulateStep(woken, 0.016f).position.y > 0f)
    }

    @Test
    fun thePendulumKeepsItsEnergyWithoutDampingAndLosesItWith() {
        fun energiesOverOneSecond(damping: Float): Pair<Float, Float> {
            val link = DoublePendulumLink(angle = 1f)
            var state = DoublePendulumState(link1 = link, link2 = link, damping = damping)
            val before = state.totalEnergy
            repeat(60) { state = DoublePendulum.step(state, 1f / 60f) }
            return before to state.totalEnergy
        }
        val (start, kept) = energiesOverOneSecond(0f)
        val (_, damped) = energiesOverOneSecond(2f)
        // The 60 steps of 1/60 s cover one second. Undamped, the energy must drift by less than
        // 0.1; with damping 2, it must fall by more than 1.
        assertTrue("$start -> $kept", abs(kept - start) < 0.1f)
        assertTrue("$start -> $damped", damped < start - 1f)
    }
}
