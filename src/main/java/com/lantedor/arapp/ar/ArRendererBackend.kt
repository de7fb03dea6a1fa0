/*
 * The two render paths an AR scene can be drawn with.
 */
package com.lantedor.arapp.ar

enum class ArRendererBackend {
    SCENEVIEW_FILAMENT,
    LEGACY_GL,
}
