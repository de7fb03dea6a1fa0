// Stand-in for the browser helper's com.google.androidbrowserhelper.trusted.LauncherActivity (not served here): opens the launching URL as a Trusted Web Activity.
package com.google.androidbrowserhelper.trusted

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.TrustedWebUtils
import androidx.browser.trusted.Token

open class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = CustomTabsClient.getPackageName(this, null)
        if (provider == null || provider == packageName) {
            // With no other Custom Tabs browser, this stub throws, whereas the browser helper's
            // LauncherActivity falls back to another way of showing the page.
            throw IllegalStateException("No browser provides Custom Tabs")
        }
        val tabs = CustomTabsIntent.Builder().build()
        tabs.intent.setPackage(provider)
        tabs.intent.putExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, true)
        passSharedUris(tabs.intent)
        // The browser is the one DelegationService answers.
        SharedPreferencesTokenStore(this).store(Token.create(provider, packageManager))
        tabs.launchUrl(this, launchingUrl())
        finish()
    }

    private fun launchingUrl(): Uri {
        val metaData = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
        val defaultUrl = Uri.parse(metaData.getString(DEFAULT_URL_KEY))
        val data = intent.data
        return if (data != null && data.scheme == "https" && data.host == defaultUrl.host) data else defaultUrl
    }

    private fun passSharedUris(target: Intent) {
        val multiple = intent.action == Intent.ACTION_SEND_MULTIPLE
        val uris = if (multiple) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        } else {
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { arrayListOf(it) }
        }
        if (uris.isNullOrEmpty()) return
        if (multiple) {
            target.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        } else {
            target.putExtra(Intent.EXTRA_STREAM, uris[0])
        }
        // The grant covers the URIs in ClipData, so every shared URI goes there too.
        target.clipData = ClipData.newRawUri(null, uris[0]).apply {
            uris.drop(1).forEach { addItem(ClipData.Item(it)) }
        }
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private companion object {
        const val DEFAULT_URL_KEY = "android.support.customtabs.trusted.DEFAULT_URL"
    }
}
