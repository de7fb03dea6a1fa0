package com.lantedor.arapp

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (see README): runs the app as a phone would, with Robolectric as its host and
 * stand-ins for the phone's browser (unless -Dbrowser=false), ARCore, a back camera and Play
 * services' fused location, with the GPS fix given as -Dlocation=lat,lon,accuracy (see
 * PhoneStandIns.kt); -Darapp.shopBaseUrl sends its connections to https://shop.example there.
 * It launches the activity that the manifest resolves for the launcher, for the images shared as
 * -Dshare=uri[,uri…] or for the link given as -Duri=…, grants the permissions it asks for (unless
 * -Dgrant=false), lets it work for -Dseconds, taps the view showing -Dtap's text and lets it work
 * again, then prints what the screen shows and the intents the app started. Not part of the test
 * run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.ar.core"],
    shadows = [ShadowArCoreSession::class, ShadowArCoreCamera::class, ShadowImageCapture::class, ShadowLocationServices::class],
)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("browser") != "false") installStandInBrowser(app)
        installStandInArCore(app)
        installStandInCamera(app)
        System.getProperty("location")?.split(',')?.map { it.toDouble() }?.let { (latitude, longitude, accuracy) ->
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
                it.latitude = latitude
                it.longitude = longitude
                it.accuracy = accuracy.toFloat()
            })
        }
        System.getProperty("arapp.shopBaseUrl")?.let { routeShopTo(it) }
        val link = System.getProperty("uri").orEmpty()
        val shared = System.getProperty("share").orEmpty().split(',').filter { it.isNotBlank() }.map { Uri.parse(it) }
        val intent = if (shared.isNotEmpty()) {
            // As a gallery's share sheet sends them: the URIs only in ClipData.
            Intent(if (shared.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).setType("image/*").apply {
                clipData = ClipData.newRawUri(null, shared[0]).apply { shared.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
        } else if (link.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        val target = app.packageManager.queryIntentActivities(intent, 0)
            .firstOrNull { it.activityInfo.packageName == app.packageName }
            ?: error("No activity of this app takes $intent")
        intent.setClassName(app, target.activityInfo.name)
        println("== starting ${target.activityInfo.name} for $intent")
        val activity = Robolectric.buildActivity(Class.forName(target.activityInfo.name) as Class<out Activity>, intent)
            .setup().get()
        val grant = System.getProperty("grant") != "false"
        val seconds = (System.getProperty("seconds") ?: "3").toLong()
        var answered: Any? = null
        fun work() {
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
                    answered = request
                    println("== permissions asked: ${request.requestedPermissions.joinToString()} -> ${if (grant) "granted" else "denied"}")
                    if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions) else shadowOf(app).denyPermissions(*request.requestedPermissions)
                    val result = if (grant) 0 else -1
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
                }
                // The SceneView screen's frame loop keeps the main looper busy, so tasks run one at a time.
                val looper = shadowOf(Looper.getMainLooper())
                var tasks = 0
                while (!looper.isIdle && tasks++ < 500) looper.runOneTask()
                Thread.sleep(50)
            }
        }
        work()
        System.getProperty("tap")?.let { text ->
            val view = findShown(activity.window.decorView, text)
            println(if (view == null) "== nothing enabled shows $text" else "== tapping $text")
            view?.performClick()
            work()
        }
        println("== screen${if (activity.isFinishing) " (finished)" else ""}")
        printTexts(activity.window.decorView, "  ")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== dialog")
            printTexts(dialog.window!!.decorView, "  ")
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            if (started.action == "android.content.pm.action.REQUEST_PERMISSIONS") continue
            val to = started.component?.className ?: started.`package` ?: "any app"
            val extras = started.extras?.let { e -> e.keySet().joinToString { "$it=${e.get(it)}" } }
            println("== started ${started.action} ${started.dataString} in $to, extras: $extras")
        }
    }

    private fun findShown(view: View, text: String): View? = when {
        !view.isShown || !view.isEnabled -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findShown(view.getChildAt(it), text) }
        else -> null
    }

    /** Sends the phone's connections to https://shop.example to [base] instead; others go out as before. */
    private fun routeShopTo(base: String) {
        val https = URL("https://shop.example/") // keeps the JVM's own https handler
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection =
                    if (url.host == "shop.example") URL(base.trimEnd('/') + url.file).openConnection()
                    else URL(https, url.toString()).openConnection()
            }
        }
    }

    private fun printTexts(view: View, indent: String) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) {
            println("$indent${view.javaClass.simpleName}${if (view.isEnabled) "" else " (disabled)"}: ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }
}
