package io.github.sceneview.physics

/**
 * A single link (arm segment) of the double pendulum.
 *
 * @param length Length of this link in meters.
 * @param mass Mass of the attached bob in kilograms.
 * @param angle Current angle from vertical in radians.
 * @param angularVelocity Current angular velocity in rad/s.
 */
data class DoublePendulumLink(
    val length: Float = 0.5f,
    val mass: Float = 1.0f,
    val angle: Float = HALF_PI,
    val angularVelocity: Float = 0f,
)
