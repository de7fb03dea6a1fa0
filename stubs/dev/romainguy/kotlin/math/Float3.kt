// Stand-in for kotlin-math's dev.romainguy.kotlin.math.Float3 (not served here): a 3-float vector compared by value.
package dev.romainguy.kotlin.math

data class Float3(val x: Float, val y: Float, val z: Float) {
    constructor(v: Float) : this(v, v, v)
}
