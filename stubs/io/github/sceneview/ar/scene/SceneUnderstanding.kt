// Stand-in for the AR renderer library's io.github.sceneview.ar.scene.SceneUnderstanding (not served here).
package io.github.sceneview.ar.scene

data class SceneUnderstanding(
    val depth: Boolean,
    val semantics: Boolean,
    val occlusions: Boolean,
    val face: Boolean,
)
