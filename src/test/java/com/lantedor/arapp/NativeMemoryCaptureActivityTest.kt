/*
 * Drives NativeMemoryCaptureActivity under Robolectric with capture deep links built by link(),
 * whose defaults form a valid link: a session UUID, a 32-character token, an upload URL containing
 * that session, and a callback page on the same host. One test expects a valid link to keep the
 * activity open and request camera and location permissions in a fixed order. Another feeds
 * single-field variations that must finish the activity during create. The last grants permissions
 * with no camera added and waits for the failure status.
 */
package com.lantedor.arapp

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeMemoryCaptureActivityTest {
    private val session = "123e4567-e89b-42d3-a456-426614174000"

    private fun link(
        session: String = this.session,
        token: String = "t".repeat(32),
        upload: String = "https://shop.example/ar-conversions/native-captures/$session/upload",
        callback: String = "https://shop.example/ar_conversion.html",
    ) = Intent(
        Intent.ACTION_VIEW,
        Uri.Builder().scheme("battaar").authority("capture")
            .appendQueryParameter("session", session)
            .appendQueryParameter("token", token)
            .appendQueryParameter("upload", upload)
            .appendQueryParameter("callback", callback)
            .build()
    )

    @Test
    fun validLinkBuildsScreenAndAsksForCameraAndLocation() {
        // setup() runs create, start and resume, so a permission request made at any of those
        // stages is seen.
        val activity = Robolectric.buildActivity(NativeMemoryCaptureActivity::class.java, link()).setup().get()

        assertFalse(activity.isFinishing)
        assertEquals(
            listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun invalidLinksFinishAtOnce() {
        // Each link breaks one part of the valid defaults. The session's third group starts with 6
        // instead of 4, the token is one character short, the upload path names another session,
        // and the callback has another host or another page.
        listOf(
            link(session = "123e4567-e89b-62d3-a456-426614174000"),
            link(token = "t".repeat(31)),
            link(upload = "https://shop.example/ar-conversions/native-captures/" +
                "00000000-0000-4000-8000-000000000000/upload"),
            link(callback = "https://other.example/ar_conversion.html"),
            link(callback = "https://shop.example/other.html"),
        ).forEach { intent ->
            val activity = Robolectric.buildActivity(NativeMemoryCaptureActivity::class.java, intent).create().get()
            // The link's URI is the assertion message, so a failure names the variation that was
            // accepted.
            assertTrue(intent.data.toString(), activity.isFinishing)
        }
    }

    @Test
    fun grantedPermissionsWithoutCameraShowCameraFailure() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val activity = Robolectric.buildActivity(NativeMemoryCaptureActivity::class.java, link()).setup().get()
        // Finds the controls by position: the content root's first child is a FrameLayout whose
        // third child is a LinearLayout holding the status text, then the button. Reordering that
        // layout breaks these casts.
        val controls = (activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout)
            .getChildAt(2) as LinearLayout
        val status = controls.getChildAt(0) as TextView
        val button = controls.getChildAt(1) as Button

        // The camera failure arrives asynchronously, so the loop sleeps and drains the main looper
        // until the status shows the expected text or 20 seconds pass. The assert after the loop
        // reports the actual text on timeout.
        val deadline = System.currentTimeMillis() + 20_000
        while (status.text != "カメラを開始できませんでした。" && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("カメラを開始できませんでした。", status.text.toString())
        // The button must stay disabled once the camera has failed.
        assertFalse(button.isEnabled)
    }
}
