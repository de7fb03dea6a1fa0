package com.lantedor.arapp.ar

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeoArActivityTest {
    /**
     * A 40-character token mixing letters, a digit, underscore and hyphen; the five-character
     * "short" token in another test is rejected.
     */
    private val token = "Ab0_-".repeat(8)
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )

    /**
     * First asserts that the manifest resolves the link to GeoArActivity, so a broken intent
     * filter fails here rather than in a later assertion; only create() is run, not the full
     * lifecycle.
     */
    private fun launch(link: String): GeoArActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
        assertEquals(GeoArActivity::class.java.name, resolved?.activityInfo?.name)
        return Robolectric.buildActivity(GeoArActivity::class.java, intent).create().get()
    }

    /**
     * Takes the next started intent, so each call consumes one; the activity must also be
     * finishing, since the fallback replaces it.
     */
    private fun assertOpenedWeb(activity: GeoArActivity, url: String) {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
        assertTrue(activity.isFinishing)
    }

    /**
     * Collects the text of every TextView under the view depth-first, whether or not it is shown.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    @Test
    fun missingOrMalformedTokenOpensWebFallback() {
        assertOpenedWeb(launch("battaar://geo-ar?web_fallback=/ar_alt.html"), "https://web.example/ar_alt.html")
        assertOpenedWeb(launch("battaar://geo-ar?token=short"), "https://web.example/ar_conversion.html")
    }

    @Test
    fun goodTokenAsksForCameraAndLocation() {
        val activity = launch("battaar://geo-ar?token=$token")
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun unavailableArCoreFallsBackToWebWithItsMessage() {
        // Granting before launch lets the activity skip the permission request and reach AR
        // startup, where it fails.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val activity = launch("battaar://geo-ar?token=$token")
        assertOpenedWeb(activity, "https://web.example/ar_conversion.html")
        val shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.any { it.startsWith("高精度ARを開始できませんでした: ") })
    }
}
