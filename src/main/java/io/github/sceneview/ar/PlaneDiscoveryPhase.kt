/*
 * Lists seven named plane discovery stages, with no behavior attached.
 */
package io.github.sceneview.ar

enum class PlaneDiscoveryPhase {
    WAITING,
    SILENT,
    HAND_HINT,
    HELP_OFFERED,
    LOST,
    FADING_OUT,
    DONE,
}
