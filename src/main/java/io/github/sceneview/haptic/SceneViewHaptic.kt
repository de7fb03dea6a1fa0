package io.github.sceneview.haptic

/**
 * Haptic feedback controller.
 */
interface SceneViewHaptic {
    /** Light tap. */
    fun light()

    /** Standard tap. */
    fun medium()

    /** Heavy impact. */
    fun heavy()

    /** Success confirmation. */
    fun success()

    /** Warning notification. */
    fun warning()

    /** Error notification. */
    fun error()

    /** Selection tick. */
    fun selection()

    /**
     * Continuous vibration at the given [intensity] for [durationMs] milliseconds.
     */
    fun continuous(intensity: Float, durationMs: Long)

    /** Sequence of [HapticEvent] pulses with delays. */
    fun pattern(events: List<HapticEvent>)

    /** Cancel any ongoing vibration. */
    fun cancel()
}
