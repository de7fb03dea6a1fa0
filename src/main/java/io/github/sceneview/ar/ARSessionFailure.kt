package io.github.sceneview.ar

import com.google.ar.core.exceptions.AnchorNotSupportedForHostingException
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.CloudAnchorsNotConfiguredException
import com.google.ar.core.exceptions.DataInvalidFormatException
import com.google.ar.core.exceptions.DataUnsupportedVersionException
import com.google.ar.core.exceptions.DeadlineExceededException
import com.google.ar.core.exceptions.FatalException
import com.google.ar.core.exceptions.FineLocationPermissionNotGrantedException
import com.google.ar.core.exceptions.GooglePlayServicesLocationLibraryNotLinkedException
import com.google.ar.core.exceptions.ImageInsufficientQualityException
import com.google.ar.core.exceptions.MetadataNotFoundException
import com.google.ar.core.exceptions.MissingGlContextException
import com.google.ar.core.exceptions.NotTrackingException
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.PlaybackFailedException
import com.google.ar.core.exceptions.RecordingFailedException
import com.google.ar.core.exceptions.ResourceExhaustedException
import com.google.ar.core.exceptions.SessionNotPausedException
import com.google.ar.core.exceptions.SessionPausedException
import com.google.ar.core.exceptions.SessionUnsupportedException
import com.google.ar.core.exceptions.TextureNotSetException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import com.google.ar.core.exceptions.UnsupportedConfigurationException

/**
 * A structured view of the ARCore exceptions a session can surface.
 *
 * Each case wraps a specific ARCore SDK exception, so callers can handle failures
 * with an exhaustive `when` instead of checking [Exception] subclasses.
 */
sealed class ARSessionFailure(open val cause: Exception) {

    /** Wraps [UnavailableApkTooOldException]: the installed ARCore APK is too old. */
    data class ApkTooOld(override val cause: UnavailableApkTooOldException) : ARSessionFailure(cause)

    /** Wraps [UnavailableSdkTooOldException]. */
    data class SdkTooOld(override val cause: UnavailableSdkTooOldException) : ARSessionFailure(cause)

    /** ARCore is not installed on the device. */
    data class ArCoreNotInstalled(override val cause: UnavailableArcoreNotInstalledException) :
        ARSessionFailure(cause)

    /** The user declined the ARCore installation. */
    data class UserDeclinedInstall(
        override val cause: UnavailableUserDeclinedInstallationException
    ) : ARSessionFailure(cause)

    /** The device is not compatible with ARCore. */
    data class DeviceNotCompatible(override val cause: UnavailableDeviceNotCompatibleException) :
        ARSessionFailure(cause)

    /** The fine location permission has not been granted. */
    data class FineLocationMissing(
        override val cause: FineLocationPermissionNotGrantedException
    ) : ARSessionFailure(cause)

    /** The Play Services location library is not linked into the app. */
    data class GooglePlayServicesLocationLibraryNotLinked(
        override val cause: GooglePlayServicesLocationLibraryNotLinkedException
    ) : ARSessionFailure(cause)

    /** The camera is not available. */
    data class CameraNotAvailable(override val cause: CameraNotAvailableException) :
        ARSessionFailure(cause)

    /** Wraps [TextureNotSetException]. */
    data class TextureNotSet(override val cause: TextureNotSetException) :
        ARSessionFailure(cause)

    /** Wraps [MissingGlContextException]. */
    data class MissingGlContext(override val cause: MissingGlContextException) :
        ARSessionFailure(cause)

    /** Wraps [ResourceExhaustedException]. */
    data class ResourceExhausted(override val cause: ResourceExhaustedException) :
        ARSessionFailure(cause)

    /** Wraps [DeadlineExceededException]. */
    data class DeadlineExceeded(override val cause: DeadlineExceededException) :
        ARSessionFailure(cause)

    /** ARCore reported a fatal error. */
    data class Fatal(override val cause: FatalException) : ARSessionFailure(cause)

    /** Cloud anchors are not configured for this session. */
    data class CloudAnchorsNotConfigured(
        override val cause: CloudAnchorsNotConfiguredException
    ) : ARSessionFailure(cause)

    /** The anchor cannot be hosted. */
    data class AnchorNotSupportedForHosting(
        override val cause: AnchorNotSupportedForHostingException
    ) : ARSessionFailure(cause)

    /** Wraps [ImageInsufficientQualityException]. */
    data class ImageInsufficientQuality(
        override val cause: ImageInsufficientQualityException
    ) : ARSessionFailure(cause)

    /** Session recording failed. */
    data class RecordingFailed(override val cause: RecordingFailedException) :
        ARSessionFailure(cause)

    /** Session playback failed. */
    data class PlaybackFailed(override val cause: PlaybackFailedException) :
        ARSessionFailure(cause)

    /** Wraps [DataInvalidFormatException]. */
    data class DataInvalidFormat(override val cause: DataInvalidFormatException) :
        ARSessionFailure(cause)

    /** Wraps [DataUnsupportedVersionException]. */
    data class DataUnsupportedVersion(override val cause: DataUnsupportedVersionException) :
        ARSessionFailure(cause)

    /** Wraps [MetadataNotFoundException]. */
    data class MetadataNotFound(override val cause: MetadataNotFoundException) :
        ARSessionFailure(cause)

    /** Wraps [UnsupportedConfigurationException]. */
    data class UnsupportedConfiguration(
        override val cause: UnsupportedConfigurationException
    ) : ARSessionFailure(cause)

    /** Wraps [SessionPausedException]. */
    data class SessionPaused(override val cause: SessionPausedException) :
        ARSessionFailure(cause)

    /** Wraps [SessionNotPausedException]. */
    data class SessionNotPaused(override val cause: SessionNotPausedException) :
        ARSessionFailure(cause)

    /** Wraps [SessionUnsupportedException]. */
    data class SessionUnsupported(override val cause: SessionUnsupportedException) :
        ARSessionFailure(cause)

    /** Wraps [NotTrackingException]. */
    data class NotTracking(override val cause: NotTrackingException) :
        ARSessionFailure(cause)

    /** Wraps [NotYetAvailableException]. */
    data class NotYetAvailable(override val cause: NotYetAvailableException) :
        ARSessionFailure(cause)

    /**
     * A catch-all for [Exception]s that do not match any of the known subclasses.
     */
    data class Other(override val cause: Exception) : ARSessionFailure(cause)

    companion object {
        /**
         * Maps an [Exception] thrown by ARCore into a typed [ARSessionFailure].
         */
        @JvmStatic
        fun from(exception: Exception): ARSessionFailure = when (exception) {
            // Install-related failures.
            is UnavailableArcoreNotInstalledException -> ArCoreNotInstalled(exception)
            is UnavailableUserDeclinedInstallationException -> UserDeclinedInstall(exception)
            is UnavailableApkTooOldException -> ApkTooOld(exception)
            is UnavailableSdkTooOldException -> SdkTooOld(exception)
            is UnavailableDeviceNotCompatibleException -> DeviceNotCompatible(exception)
            // Permission / capability failures.
            is FineLocationPermissionNotGrantedException -> FineLocationMissing(exception)
            is GooglePlayServicesLocationLibraryNotLinkedException ->
                GooglePlayServicesLocationLibraryNotLinked(exception)
            // Camera and GL failures.
            is CameraNotAvailableException -> CameraNotAvailable(exception)
            is TextureNotSetException -> TextureNotSet(exception)
            is MissingGlContextException -> MissingGlContext(exception)
            // System-level failures.
            is ResourceExhaustedException -> ResourceExhausted(exception)
            is DeadlineExceededException -> DeadlineExceeded(exception)
            is FatalException -> Fatal(exception)
            // Cloud anchors / image tracking.
            is CloudAnchorsNotConfiguredException -> CloudAnchorsNotConfigured(exception)
            is AnchorNotSupportedForHostingException ->
                AnchorNotSupportedForHosting(exception)
            is ImageInsufficientQualityException -> ImageInsufficientQuality(exception)
            // Recording & playback.
            is RecordingFailedException -> RecordingFailed(exception)
            is PlaybackFailedException -> PlaybackFailed(exception)
            is DataInvalidFormatException -> DataInvalidFormat(exception)
            is DataUnsupportedVersionException -> DataUnsupportedVersion(exception)
            is MetadataNotFoundException -> MetadataNotFound(exception)
            // Configuration and session-state failures.
            is SessionUnsupportedException -> SessionUnsupported(exception)
            is SessionPausedException -> SessionPaused(exception)
            is SessionNotPausedException -> SessionNotPaused(exception)
            is NotTrackingException -> NotTracking(exception)
            is NotYetAvailableException -> NotYetAvailable(exception)
            is UnsupportedConfigurationException -> UnsupportedConfiguration(exception)
            // Fallback.
            else -> Other(exception)
        }
    }
}
