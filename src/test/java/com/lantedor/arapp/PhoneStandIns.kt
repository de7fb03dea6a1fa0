// Stand-ins for the phone's host programs that the app hands work to: a browser with Custom Tabs,
// ARCore ("Google Play Services for AR"), a back camera and Google Play services' fused location
// under Robolectric. Used by the start and the tests.
package com.lantedor.arapp

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.camera.core.ImageCapture
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.VpsAvailability
import com.google.ar.core.VpsAvailabilityFuture
import java.awt.image.BufferedImage
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import java.util.function.Consumer
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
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

/**
 * Adds a back camera to the phone's camera service, with the stream sizes CameraX needs to bind a
 * preview and a still capture. CameraX then opens it through Android's camera2 API; the pictures
 * come from [ShadowImageCapture].
 */
fun installStandInCamera(app: Application) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        // The HAL's formats: 0x21 BLOB (JPEG), 0x22 implementation-defined (preview), 0x23 YUV_420_888.
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
            for (format in 0x21..0x23) for (size in listOf(Size(320, 240), Size(640, 480))) addOutputSize(format, size)
        }.build())
    }
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
}

/** CameraX's still capture: the sensor's picture is a plain black 640×480 JPEG, saved to the file asked for. */
@Implements(ImageCapture::class)
class ShadowImageCapture {
    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val file = options.file!!
        ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file)
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
    }
}

/**
 * Google Play services' fused location: getCurrentLocation answers with the phone's last GPS fix
 * (set with ShadowLocationManager.simulateLocation), or with no location when there is none.
 */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
            Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { _, method, _ ->
                if (method.name != "getCurrentLocation") throw UnsupportedOperationException(method.name)
                Tasks.forResult(activity.getSystemService(LocationManager::class.java).getLastKnownLocation(LocationManager.GPS_PROVIDER))
            } as FusedLocationProviderClient
    }
}
