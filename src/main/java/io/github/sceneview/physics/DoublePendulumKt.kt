@file:JvmName("DoublePendulumKt")

package io.github.sceneview.physics

import kotlin.math.PI

const val HALF_PI: Float = (PI / 2.0).toFloat()

/** Default gravitational acceleration in m/s². */
const val DEFAULT_GRAVITY = 9.8f
