/*
 * Checks how SafeLauncherActivity forwards launches. Images shared only through ClipData are
 * copied into EXTRA_STREAM with the read-URI grant. A shop link goes to a Custom Tabs browser as a
 * trusted web activity, and a share goes to the shop's app page carrying the same URIs. With no
 * browser installed, the activity shows a failure text that lists an IllegalStateException for
 * both the TWA attempt and the plain browser attempt.
 */
package com.lantedor.arapp

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.browser.customtabs.TrustedWebUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafeLauncherActivityTest {
    private val photo = Uri.parse("content://media/photo/1")
    private val photo2 = Uri.parse("content://media/photo/2")

    /**
     * Puts the URIs only in ClipData, the first as the clip's first item, so the tests show the
     * activity itself filling EXTRA_STREAM. At least one URI is needed, or uris[0] throws.
     */
    private fun share(action: String, vararg uris: Uri) = Intent(action).apply {
        type = "image/jpeg"
        clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }

    private fun launch(intent: Intent) =
        Robolectric.buildActivity(SafeLauncherActivity::class.java, intent).setup().get()

    @Test
    fun sharedClipDataBecomesStreamAndNoBrowserShowsLocalFailure() {
        val single = launch(share(Intent.ACTION_SEND, photo))
        // share() sets no EXTRA_STREAM, so this value must have been added to the activity's
        // intent by the activity.
        assertEquals(photo, single.intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(single.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(
            "バッタ市場を起動できませんでした。\n\nTWA: IllegalStateException\nBrowser: IllegalStateException",
            (shadowOf(single).contentView as TextView).text.toString()
        )

        // ACTION_SEND_MULTIPLE yields a list under EXTRA_STREAM in ClipData order, while
        // ACTION_SEND above yields a single Uri.
        val multiple = launch(share(Intent.ACTION_SEND_MULTIPLE, photo, photo2))
        assertEquals(listOf(photo, photo2), multiple.intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(multiple.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun shopUrlOpensInCustomTabsBrowserWithSharedUris() {
        val browser = "org.example.browser"
        // installStandInBrowser registers a signed package that answers http and https VIEW
        // intents and offers a Custom Tabs service, so the activity has a browser to choose.
        installStandInBrowser(RuntimeEnvironment.getApplication(), browser)

        val link = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/item?id=7")))
        // nextStartedActivity pops the earliest intent the activity started, which here is the
        // launch itself.
        val linkStart = shadowOf(link).nextStartedActivity
        assertEquals(Uri.parse("https://shop.example/item?id=7"), linkStart.data)
        assertEquals(browser, linkStart.`package`)
        assertTrue(linkStart.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false))
        assertTrue(link.isFinishing)

        val shared = launch(share(Intent.ACTION_SEND_MULTIPLE, photo, photo2))
        val sharedStart = shadowOf(shared).nextStartedActivity
        assertEquals(Uri.parse("https://shop.example/ar_app.html?source=android"), sharedStart.data)
        assertEquals(listOf(photo, photo2), sharedStart.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        // The started intent also carries both URIs as ClipData items alongside the read-grant
        // flag.
        assertEquals(2, sharedStart.clipData!!.itemCount)
        assertTrue(sharedStart.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The launcher finishes after handing off, for a link as well as for a share.
        assertTrue(shared.isFinishing)
    }
}
