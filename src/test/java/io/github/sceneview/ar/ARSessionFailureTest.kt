/*
 * Checks that ARSessionFailure.from wraps each of five ARCore exception types in its own case,
 * holding that same exception, and wraps any other throwable in Other. The assertions compare
 * cases by equality, so each case must be equal when it wraps the same exception instance.
 */
package io.github.sceneview.ar

import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.FatalException
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.RecordingFailedException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import org.junit.Assert.assertEquals
import org.junit.Test

class ARSessionFailureTest {

    @Test
    fun mapsEachARCoreExceptionToItsCaseAndAnyOtherToOther() {
        val apkTooOld = UnavailableApkTooOldException()
        val camera = CameraNotAvailableException()
        val fatal = FatalException()
        val recording = RecordingFailedException()
        val notYet = NotYetAvailableException()
        val other = IllegalStateException("not from ARCore")

        assertEquals(ARSessionFailure.ApkTooOld(apkTooOld), ARSessionFailure.from(apkTooOld))
        assertEquals(ARSessionFailure.CameraNotAvailable(camera), ARSessionFailure.from(camera))
        assertEquals(ARSessionFailure.Fatal(fatal), ARSessionFailure.from(fatal))
        assertEquals(ARSessionFailure.RecordingFailed(recording), ARSessionFailure.from(recording))
        assertEquals(ARSessionFailure.NotYetAvailable(notYet), ARSessionFailure.from(notYet))
        // An exception not from ARCore is still wrapped, in Other, instead of being rethrown.
        assertEquals(ARSessionFailure.Other(other), ARSessionFailure.from(other))
    }
}
