/*
 * Launches the Trusted Web Activity, first repairing share intents so their attached URIs appear
 * in EXTRA_STREAM and logging what arrived. If the library's onCreate throws, it opens a Custom
 * Tabs browser on an allowed shop URL instead. If that fails too, it shows a local text screen
 * naming both exception classes. The activity's own intent is changed in place, so any later
 * reader of it sees the normalized extras.
 */
package com.lantedor.arapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

import com.google.androidbrowserhelper.trusted.LauncherActivity

class SafeLauncherActivity : LauncherActivity() {
    companion object {
        private const val TAG = "BattaSafeLauncher"
        private const val DEFAULT_URL = "https://shop.example/ar_app.html?source=android"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Normalizing before super.onCreate means the launcher already sees the filled-in
        // EXTRA_STREAM.
        normalizeShareIntent(intent)
        logLaunchIntent(intent, "onCreate")
        try {
            super.onCreate(savedInstanceState)
        } catch (exc: Exception) {
            Log.e(TAG, "TWA launch failed; falling back to browser", exc)
            openBrowserFallback(exc)
        }
    }

    private fun normalizeShareIntent(sourceIntent: Intent?) {
        if (sourceIntent == null) return

        when (sourceIntent.action) {
            Intent.ACTION_SEND -> {
                // An existing EXTRA_STREAM is kept as is; only a missing one is filled, and only
                // from the first ClipData item.
                if (sourceIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null) return

                val clipData = sourceIntent.clipData ?: return
                if (clipData.itemCount <= 0) return

                val uri = clipData.getItemAt(0).uri ?: return
                sourceIntent.putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the receiver of this intent open the content URI.
                sourceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                Log.i(TAG, "Normalized ACTION_SEND ClipData Uri into EXTRA_STREAM")
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                val existingUris = sourceIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                // A non-empty existing list wins; ClipData is consulted only when the list is null
                // or empty.
                if (!existingUris.isNullOrEmpty()) return

                val clipData = sourceIntent.clipData ?: return
                val uris = ArrayList<Uri>()
                // Items without a URI are skipped, so three items where one is plain text yield a
                // list of two URIs.
                for (index in 0 until clipData.itemCount) {
                    clipData.getItemAt(index).uri?.let { uris.add(it) }
                }
                if (uris.isEmpty()) return

                sourceIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                sourceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                Log.i(TAG, "Normalized ACTION_SEND_MULTIPLE ClipData Uris into EXTRA_STREAM count=${uris.size}")
            }
        }
    }


    private fun logLaunchIntent(sourceIntent: Intent?, phase: String) {
        if (sourceIntent == null) {
            Log.d(TAG, "$phase intent=null")
            return
        }
        val action = sourceIntent.action.orEmpty()
        val type = sourceIntent.type.orEmpty()
        // The stream count is 0 or 1 for ACTION_SEND, the list size for ACTION_SEND_MULTIPLE, and
        // 0 for any other action.
        val streamCount = when (action) {
            Intent.ACTION_SEND_MULTIPLE -> sourceIntent
                .getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                ?.size ?: 0
            Intent.ACTION_SEND -> if (sourceIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null) 1 else 0
            else -> 0
        }
        val clipCount = sourceIntent.clipData?.itemCount ?: 0
        // Flags are logged in hex, for example 10000000 when only FLAG_ACTIVITY_NEW_TASK is set.
        Log.i(
            TAG,
            "$phase action=$action type=$type streamCount=$streamCount clipCount=$clipCount flags=0x${sourceIntent.flags.toString(16)} data=${sourceIntent.data}"
        )
    }

    private fun openBrowserFallback(twaError: Exception) {
        val requestedUrl = intent?.data
        // Only an https URI whose host is exactly shop.example is reused; http, a subdomain or a
        // missing URI all fall back to DEFAULT_URL.
        val targetUrl = if (
            requestedUrl != null &&
            requestedUrl.scheme == "https" &&
            requestedUrl.host == "shop.example"
        ) {
            requestedUrl
        } else {
            Uri.parse(DEFAULT_URL)
        }

        try {
            // A null or blank provider, or this app itself, counts as failure and goes to the
            // catch below.
            val customTabsProvider = CustomTabsClient.getPackageName(this, null)
            if (customTabsProvider.isNullOrBlank() || customTabsProvider == packageName) {
                throw IllegalStateException("No external Custom Tabs provider")
            }
            // Setting the package on the tab's intent sends the URL to the chosen external
            // provider rather than letting it resolve back to this app.
            CustomTabsIntent.Builder()
                .build()
                .apply { intent.setPackage(customTabsProvider) }
                .launchUrl(this, targetUrl)
            // The activity finishes only after the tab was launched; any exception before this
            // point leads to the local failure screen instead.
            finish()
        } catch (browserError: Exception) {
            Log.e(TAG, "Browser fallback also failed", browserError)
            showLocalFailure(twaError, browserError)
        }
    }

    /**
     * This view is built in code and shows only the exception class names, not their messages.
     */
    private fun showLocalFailure(twaError: Exception, browserError: Exception) {
        val message = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 18f
            setPadding(48, 48, 48, 48)
            text = "バッタ市場を起動できませんでした。\n\nTWA: ${twaError.javaClass.simpleName}\nBrowser: ${browserError.javaClass.simpleName}"
        }
        setContentView(message)
    }
}
