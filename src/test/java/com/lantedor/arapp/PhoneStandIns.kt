// Stand-ins for the phone's host programs that the app hands work to: a browser with Custom Tabs,
// and ARCore ("Google Play Services for AR") under Robolectric. Used by the start and the tests.
package com.lantedor.arapp

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Handler
import android.os.Looper
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.VpsAvailability
import com.google.ar.core.VpsAvailabilityFuture
import java.util.function.Consumer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Installs a signed browser that opens http/https links and offers a Custom Tabs service. */
fun installStandInBrowser(app: Application, browser: String = "org.example.browser") {
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        packageName = browser
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b"))) }
    })
    val activity = ComponentName(browser, "$browser.Browser")
    packageManager.addActivityIfNotPresent(activity)
    packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("http")
        addDataScheme("https")
    })
    val service = ComponentName(browser, "$browser.CustomTabs")
    packageManager.addServiceIfNotPresent(service)
    packageManager.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))
}

/**
 * Installs ARCore's package at the version the manifest asks for, and registers the InstallActivity
 * that ARCore's library manifest adds on a phone, so that requestInstall answers INSTALLED. Its
 * classes run under Robolectric only with `@Config(instrumentedPackages = ["com.google.ar.core"],
 * shadows = [ShadowArCoreSession::class, ShadowArCoreCamera::class])`: the native library is then
 * skipped and its native methods do nothing.
 */
fun installStandInArCore(app: Application) {
    val minVersion = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        .metaData.getInt("com.google.ar.core.min_apk_version")
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        packageName = "com.google.ar.core"
        longVersionCode = minVersion.toLong()
        applicationInfo = ApplicationInfo().apply { packageName = "com.google.ar.core" }
    })
    packageManager.addActivityIfNotPresent(ComponentName(app, "com.google.ar.core.InstallActivity"))
}

/** ARCore's session: geospatial mode is supported here, and VPS answers AVAILABLE on the main thread. */
@Implements(Session::class)
class ShadowArCoreSession {
    @RealObject
    private lateinit var session: Session

    @Implementation
    fun isGeospatialModeSupported(mode: Config.GeospatialMode): Boolean = true

    @Implementation
    fun checkVpsAvailabilityAsync(latitude: Double, longitude: Double, callback: Consumer<VpsAvailability>?): VpsAvailabilityFuture {
        callback?.let { Handler(Looper.getMainLooper()).post { it.accept(VpsAvailability.AVAILABLE) } }
        return ReflectionHelpers.callConstructor(
            VpsAvailabilityFuture::class.java,
            ClassParameter.from(Session::class.java, session),
            ClassParameter.from(Long::class.javaPrimitiveType, 0L),
            ClassParameter.from(Long::class.javaPrimitiveType, 0L),
        )
    }
}

/** ARCore's camera stands still at the origin. */
@Implements(Camera::class)
class ShadowArCoreCamera {
    @Implementation
    fun getPose(): Pose = Pose.IDENTITY
}
