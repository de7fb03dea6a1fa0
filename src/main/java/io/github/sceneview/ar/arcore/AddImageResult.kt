package io.github.sceneview.ar.arcore

/** The outcome of [RuntimeAugmentedImageDatabase.addImage]. */
public sealed class AddImageResult {
    /** The image was accepted and is now tracked. */
    public object Added : AddImageResult()

    /** ARCore rejected the image for having too few features to track. */
    public object LowQuality : AddImageResult()

    /** The image was rejected for another reason, given by [cause]. */
    public data class Error(val cause: Throwable) : AddImageResult()
}
