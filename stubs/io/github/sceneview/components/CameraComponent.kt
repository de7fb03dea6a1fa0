// Stand-in for the AR renderer library's io.github.sceneview.components.CameraComponent (not served here).
package io.github.sceneview.components

import com.google.android.filament.Camera

class CameraComponent(val camera: Camera)
