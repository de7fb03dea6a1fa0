package io.github.sceneview.haptic

/**
 * Built-in haptic presets.
 */
enum class HapticPreset {
    /** Light, soft tap. */
    Light,

    /** Standard tap. */
    Medium,

    /** Heavy, strong tap. */
    Heavy,

    /** Success confirmation. */
    Success,

    /** Warning notification. */
    Warning,

    /** Error notification. */
    Error,

    /** Selection tick. */
    Selection,
}
