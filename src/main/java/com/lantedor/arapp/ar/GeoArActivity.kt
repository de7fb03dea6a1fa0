/*
 * Runs a geospatial AR screen opened from a link that carries a token, and sends the user to a web
 * page whenever the token, permissions, device support or data loading fail. Control runs from
 * onCreate through the permission checks to createSessionAndLoad, which opens and configures an
 * ARCore session. loadContentOnce then fetches the manifest on a single background executor, and
 * routeSelectedManifest picks either a Compose SceneView/Filament screen or the GLSurfaceView
 * renderer. A SceneView failure tears that screen down and rebuilds the GLSurfaceView path with
 * the same manifest. Throughout, GPS and VPS labels fill a bottom bar, and quality readings from
 * either renderer are uploaded as rate-limited samples.
 */
package com.lantedor.arapp.ar

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.exceptions.UnavailableException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class GeoArActivity : AppCompatActivity() {
    companion object {
        private const val PREFS = "batta_native_ar"
        private const val CONSENT_KEY = "arcore_geospatial_notice_v1"
        /**
         * Request code that onRequestPermissionsResult uses to recognise its own permission
         * request and ignore any other.
         */
        private const val PERMISSION_REQUEST = 2001
    }

    /**
     * Non-null only while the GLSurfaceView path owns a live ARCore session; createSessionAndLoad
     * treats non-null as already started, and startSceneView and onDestroy null it before closing.
     */
    private var session: Session? = null
    private lateinit var renderer: GeoArRenderer
    private lateinit var surface: GLSurfaceView
    private lateinit var status: TextView
    private lateinit var diagnostics: TextView
    /**
     * Manifest whose saved latitude/longitude drive the GPS diagnostics and whose capture accuracy
     * goes into quality samples; GPS updates and uploads are skipped while it is null.
     */
    private var diagnosticManifest: NativeArSession? = null
    /**
     * Set only by fallbackFromSceneView; loadContentOnce consumes it once, skipping the network
     * fetch and the backend choice so the retry goes straight to the legacy renderer.
     */
    private var forcedLegacyManifest: NativeArSession? = null
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    /**
     * Written by location callbacks and read when building samples, which may happen on another
     * thread.
     */
    @Volatile
    private var latestGpsAccuracyM: Double? = null
    /**
     * Last reading from either renderer; the manual offset dialog refuses to record anything until
     * one exists.
     */
    @Volatile
    private var latestQualityReading: GeoArQualityReading? = null
    private var gpsDiagnostic = "保存地点を確認中 / 現在地の精度を確認中"
    private var vpsDiagnostic = "VPS:確認中"
    private var launchToken: String? = null
    private var launchWebFallback: String? = null
    /**
     * Becomes true after ARCore returns INSTALL_REQUESTED; requestInstall then gets false so the
     * install prompt is not forced again, and onResume uses it to retry session creation.
     */
    private var installRequested = false
    private var contentLoaded = false
    /**
     * A single worker runs manifest fetches, asset loads and uploads in submission order, so an
     * upload queued behind a long asset load waits for it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only tokens of 32 to 128 letters, digits, underscores or hyphens are kept; a
        // 20-character value becomes null, and the activity leaves for the web page at once.
        launchToken = intent?.data?.getQueryParameter("token")
            ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{32,128}")) }
        // Only a value starting with "/" is kept, so a full URL in the query is dropped and
        // finishWithWeb uses its default path instead.
        launchWebFallback = intent?.data?.getQueryParameter("web_fallback")
            ?.takeIf { it.startsWith("/") }
        if (launchToken == null) {
            finishWithWeb("AR起動情報がありません。")
            return
        }
        // The views and renderer must exist before any permission or session step, because those
        // steps write to status and hand the session to renderer.
        setupConversionUi()
        ensureDisclosureThenStart()
    }

    // Ensures the SceneView fallback runs at most once per SceneView start.
    private val sceneViewFallbackTriggered = AtomicBoolean(false)

    // Quality telemetry: measurementSessionUid groups all samples of one AR run.
    private val measurementSessionUid = UUID.randomUUID().toString()
    /**
     * Starting at 0 means the first reading always passes the 5-second check, since the current
     * wall-clock time is far above 5000 ms.
     */
    private val lastQualityUploadAt = AtomicLong(0L)
    /**
     * Counts only automatic uploads; manual samples from the offset dialog neither count toward
     * the cap nor pass the rate limit.
     */
    private val autoQualitySamples = AtomicInteger(0)

    private fun setupConversionUi() {
        // The renderer gets a display-rotation supplier (0 when there is no display), a status
        // callback that hops to the UI thread, and the same quality handler the SceneView path
        // uses.
        renderer = GeoArRenderer(
            { display?.rotation ?: 0 },
            { message -> runOnUiThread { if (::status.isInitialized) status.text = message } },
            { reading -> handleQualityReading(reading) },
        )
        surface = GLSurfaceView(this).apply {
            setEGLContextClientVersion(3)
            // Asks GLSurfaceView to keep its EGL context across onPause/onResume, so GL resources
            // need not be rebuilt on each lifecycle pause.
            setPreserveEGLContextOnPause(true)
            setRenderer(renderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }
        status = createStatusText("高精度ARを準備しています…")
        diagnostics = createDiagnosticsText()
        // Also runs again from fallbackFromSceneView, replacing the SceneView layout; status and
        // diagnostics then point at these new views.
        setContentView(FrameLayout(this).apply {
            addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
            addView(diagnostics, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })
    }

    private fun ensureDisclosureThenStart() {
        ensurePermissionsAndStart()
    }

    private fun ensurePermissionsAndStart() {
        val camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // All three permissions must already be granted to skip the request.
        if (camera && coarse && fine) createSessionAndLoad() else {
            val requested = mutableListOf<String>()
            if (!camera) requested += Manifest.permission.CAMERA
            // If either location permission is missing, both are requested together; distinct()
            // keeps the array free of repeats.
            if (!coarse || !fine) {
                requested += Manifest.permission.ACCESS_COARSE_LOCATION
                requested += Manifest.permission.ACCESS_FINE_LOCATION
            }
            ActivityCompat.requestPermissions(this, requested.distinct().toTypedArray(), PERMISSION_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST) return
        val camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Only camera and fine location are rechecked here; a denial of either ends the AR screen
        // and opens the web page.
        if (camera && fine) createSessionAndLoad() else finishWithWeb("高精度ARにはカメラと正確な位置情報が必要です。")
    }

    private fun createSessionAndLoad() {
        // Do not start the legacy GLSurfaceView/ARCore renderer while the
        // SceneView/Filament screen is active.
        if (sceneViewActive || session != null) return
        try {
            // On the first call the user-requested flag is true, so ARCore may show its install
            // prompt; the retry from onResume after the user returns passes false.
            when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    installRequested = true
                    status.text = "Google Play開発者サービス（AR）を準備しています…"
                    // No session yet; onResume calls this method again once the user comes back
                    // from the install flow.
                    return
                }
                ArCoreApk.InstallStatus.INSTALLED -> Unit
            }
            val s = Session(this)
            if (!s.isGeospatialModeSupported(Config.GeospatialMode.ENABLED)) {
                // The unusable session is closed before leaving so it does not hold the camera.
                s.close()
                finishWithWeb("この端末では高精度Geospatial ARを利用できません。Web ARを開きます。")
                return
            }
            val config = s.config
            config.geospatialMode = Config.GeospatialMode.ENABLED
            config.focusMode = Config.FocusMode.AUTO
            // Depth is enabled only where the device supports automatic depth; otherwise the
            // default config value stays.
            if (s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                config.depthMode = Config.DepthMode.AUTOMATIC
            }
            s.configure(config)
            // The session is stored and handed to the renderer before the session and surface
            // resume, so the renderer already holds it when the surface starts drawing.
            session = s
            renderer.session = s
            s.resume()
            surface.onResume()
            loadContentOnce()
        } catch (e: UnavailableException) {
            finishWithWeb("ARCoreを開始できませんでした: ${e.javaClass.simpleName}")
        } catch (e: Exception) {
            finishWithWeb("高精度ARを開始できませんでした: ${e.javaClass.simpleName}")
        }
    }

    private fun loadContentOnce() {
        // The flag is set before the async work, so a second call from onResume does not queue a
        // second fetch; fallbackFromSceneView clears it to allow exactly one more load.
        if (contentLoaded) return
        contentLoaded = true
        val token = launchToken ?: return
        executor.execute {
            try {
                val legacyForced = forcedLegacyManifest
                forcedLegacyManifest = null
                val manifest = legacyForced ?: NativeArApi.fetchSession(token)
                // Non-geospatial experiences leave for the web, preferring the manifest's own
                // fallback path.
                if (!manifest.usesGeospatial) {
                    runOnUiThread {
                        finishWithWeb("normal ARはWeb ARで開きます。", manifest.webFallbackUrl)
                    }
                    return@execute
                }
                // On the forced retry the legacy load runs right here on the executor thread,
                // bypassing the memory chooser and the backend selector.
                if (legacyForced != null) {
                    loadLegacyContent(manifest)
                    return@execute
                }
                // The chooser may show a dialog and write to status, so it must run on the UI
                // thread.
                runOnUiThread { chooseMemorySceneAndLoad(manifest) }
            } catch (e: Exception) {
                runOnUiThread { finishWithWeb("ARデータを読み込めませんでした: ${e.message}") }
            }
        }
    }

    private fun chooseMemorySceneAndLoad(manifest: NativeArSession) {
        val memories = manifest.memorySceneItems
        // With zero or one memory no dialog appears; emptying memorySceneItems makes
        // loadLegacyContent take its single-asset branch with the manifest's own glbUrl.
        if (manifest.experienceType != "memory" || memories.size <= 1) {
            routeSelectedManifest(manifest.copy(memorySceneItems = emptyList()))
            return
        }
        status.text = "この場所には${memories.size}枚の思い出があります。"
        // The dialog cannot be cancelled, so the user must pick one of the two routes before
        // anything loads.
        AlertDialog.Builder(this)
            .setTitle("この場所の思い出")
            .setMessage("表示する思い出を選んでください。")
            .setNegativeButton("この1枚だけ見る") { _, _ ->
                routeSelectedManifest(manifest.copy(memorySceneItems = emptyList()))
            }
            .setPositiveButton("${memories.size}枚まとめて見る") { _, _ ->
                routeSelectedManifest(manifest)
            }
            .setCancelable(false)
            .show()
    }

    private fun routeSelectedManifest(manifest: NativeArSession) {
        // The second argument turns false once sceneViewFailed is set, which is how an earlier
        // SceneView failure reaches the selector.
        val backend = ArRendererBackendSelector.select(
            manifest,
            !sceneViewFailed,
        )
        if (backend == ArRendererBackend.SCENEVIEW_FILAMENT) {
            startSceneView(manifest)
            return
        }
        status.text = "ARデータを読み込んでいます…"
        // Asset downloads happen on the executor, never on the UI thread.
        executor.execute { loadLegacyContent(manifest) }
    }

    private fun loadLegacyContent(manifest: NativeArSession) {
        try {
            // Multi-memory scenes load each item with a 1280-pixel fallback side, while a single
            // asset gets 2048; three items give three renderables, each capped at 1280.
            val renderables = if (manifest.memorySceneItems.isNotEmpty()) {
                manifest.memorySceneItems.map { item ->
                    loadRenderable(item.glbUrl, item.transparentPngUrl, item.assetKind, 1280)
                }
            } else {
                listOf(loadRenderable(manifest.glbUrl, manifest.transparentPngUrl, manifest.assetKind, 2048))
            }
            renderer.setManifest(manifest, renderables)
            // Renderables without a GLB count as PNG; three renderables with two GLBs give
            // pngCount 1, and the status message adds that count.
            val glbCount = renderables.count { it.usesGlb }
            val pngCount = renderables.size - glbCount
            // startDiagnostics touches views and the session, so it is posted to the UI thread.
            runOnUiThread { startDiagnostics(manifest) }
            runOnUiThread {
                status.text = if (glbCount > 0) {
                    "PHOTO AR GLBを${glbCount}件読み込みました。場所を認識しています。" +
                        if (pngCount > 0) " PNG fallback ${pngCount}件。" else ""
                } else {
                    "PHOTO AR PNG fallbackで場所を認識しています。"
                }
            }
        } catch (e: Exception) {
            runOnUiThread { finishWithWeb("ARデータを読み込めませんでした: ${e.message}") }
        }
    }

    // ── SceneView / Filament backend ─────────────────────────────────────
    private var sceneViewActive = false
    /**
     * Set only by fallbackFromSceneView and never cleared, so one failure disables SceneView for
     * the rest of this activity.
     */
    private var sceneViewFailed = false

    private fun startSceneView(manifest: NativeArSession) {
        // Ignores a second start while SceneView is up, and any start once the activity is
        // finishing or destroyed.
        if (sceneViewActive || isFinishing || isDestroyed) return
        try {
            // Release the legacy renderer and its ARCore session before
            // switching to SceneView/Filament.
            stopGpsDiagnostics()
            // Each release step has its own try, so one failing step does not skip the rest.
            try { surface.onPause() } catch (_: Exception) {}
            try { session?.pause() } catch (_: Exception) {}
            if (::renderer.isInitialized) {
                renderer.releaseAnchor()
                renderer.session = null
            }
            // The field is nulled before close, so lifecycle callbacks that check session never
            // touch the closing one.
            val oldSession = session
            session = null
            try { oldSession?.close() } catch (_: Exception) {}
            // Re-arms the one-shot fallback guard for this SceneView start.
            sceneViewFallbackTriggered.set(false)
            sceneViewActive = true
            diagnosticManifest = manifest
            // Both labels are reset so the new bottom bar does not show values from the legacy
            // screen.
            gpsDiagnostic = "保存地点を確認中 / 現在地の精度を確認中"
            vpsDiagnostic = "VPS:確認中"
            val scene = ComposeView(this).apply {
                // The composition is disposed when the view tree's lifecycle is destroyed, not
                // merely when the view is detached.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    // Callbacks in order: status text, VPS label, quality reading, failure; the
                    // failure callback is posted to the UI thread because fallbackFromSceneView
                    // rebuilds views.
                    SceneViewGeoArContent(
                        manifest,
                        { message -> runOnUiThread { if (::status.isInitialized) status.text = message } },
                        { label ->
                            vpsDiagnostic = label
                            runOnUiThread { renderDiagnostics() }
                        },
                        { reading -> handleQualityReading(reading) },
                        { reason ->
                            runOnUiThread { fallbackFromSceneView(manifest, reason) }
                        },
                    )
                }
            }
            // Fresh status and diagnostics views replace the fields, so later writes to status
            // land in the SceneView layout.
            status = createStatusText("SceneView / Filamentで3D ARを準備しています…")
            diagnostics = createDiagnosticsText()
            setContentView(FrameLayout(this).apply {
                addView(scene, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
                addView(diagnostics, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            })
            // This path never runs startDiagnostics, so GPS updates start here from the
            // diagnosticManifest set above.
            startGpsDiagnostics()
        } catch (e: Exception) {
            // Setup failures reuse the same fallback as runtime failures reported by the Compose
            // content.
            fallbackFromSceneView(manifest, "SceneView初期化失敗: ${e.javaClass.simpleName}")
        }
    }

    private fun fallbackFromSceneView(manifest: NativeArSession, reason: String) {
        // Only the first failure report after each start proceeds; an init exception and a Compose
        // callback reporting together trigger one rebuild.
        if (!sceneViewFallbackTriggered.compareAndSet(false, true)) return
        if (isFinishing || isDestroyed) return
        sceneViewActive = false
        sceneViewFailed = true
        // Clearing diagnosticManifest stops onResume from restarting GPS until loadLegacyContent
        // calls startDiagnostics again.
        stopGpsDiagnostics()
        diagnosticManifest = null
        // Rebuild the legacy GLSurfaceView/renderer before restarting the
        // ARCore session with the same manifest.
        setupConversionUi()
        status.text = "$reason PNG/PHOTO AR fallbackへ切り替えます。"
        // Clearing contentLoaded and setting forcedLegacyManifest lets createSessionAndLoad reach
        // loadContentOnce once more, which then skips the fetch and loads legacy content.
        contentLoaded = false
        forcedLegacyManifest = manifest
        createSessionAndLoad()
    }

    private fun loadRenderable(
        glbUrl: String?,
        pngUrl: String?,
        assetKind: String?,
        fallbackMaxSide: Int,
    ): NativeArRenderable {
        // Only "billboard" assets with a non-blank GLB URL try the GLB; any fetch or parse failure
        // falls back to the PNG, with the exception class and message passed as the third
        // argument.
        if (assetKind == "billboard" && !glbUrl.isNullOrBlank()) {
            try {
                val asset = PhotoGlbParser.parse(NativeArApi.fetchGlb(glbUrl))
                return NativeArRenderable(asset.textureBitmap, asset)
            } catch (se: Exception) {
                return NativeArRenderable(
                    NativeArApi.fetchBitmap(pngUrl, fallbackMaxSide),
                    null,
                    "${se.javaClass.simpleName}: ${se.message ?: "GLB load failed"}",
                )
            }
        }
        // Every other asset kind, or a blank GLB URL, goes straight to the PNG.
        return NativeArRenderable(NativeArApi.fetchBitmap(pngUrl, fallbackMaxSide), null)
    }

    private fun createStatusText(initialText: String) = TextView(this).apply {
        text = initialText
        setTextColor(Color.WHITE)
        // ARGB colour with alpha 0x99, a roughly 60% opaque black behind white text.
        setBackgroundColor(0x99000000.toInt())
        textSize = 14f
        setPadding(28, 20, 28, 20)
    }

    private fun createDiagnosticsText() = TextView(this).apply {
        // Starts with the current GPS label, so a rebuilt bar is not blank.
        text = gpsDiagnostic
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
        textSize = 13f
        setPadding(28, 18, 28, 18)
        contentDescription = "保存地点までの距離と現在地の精度"
        // Tapping the bottom bar is the only way to open the manual offset dialog.
        setOnClickListener { showManualOffsetDialog() }
    }

    private fun startDiagnostics(manifest: NativeArSession) {
        diagnosticManifest = manifest
        val lat = manifest.latitude
        val lng = manifest.longitude
        // Without saved coordinates no VPS or GPS diagnostics start, though diagnosticManifest
        // stays set so quality samples can still upload.
        if (lat == null || lng == null) return
        vpsDiagnostic = "VPS:確認中"
        renderDiagnostics()
        try {
            // The availability callback rewrites the label with the enum name, for example
            // "VPS:AVAILABLE".
            session?.checkVpsAvailabilityAsync(lat, lng) { availability ->
                vpsDiagnostic = "VPS:${availability.name}"
                renderDiagnostics()
            }
        } catch (e: Exception) {
            vpsDiagnostic = "VPS:${e.javaClass.simpleName}"
            renderDiagnostics()
        }
        startGpsDiagnostics()
    }

    private fun startGpsDiagnostics() {
        val manifest = diagnosticManifest ?: return
        val lat = manifest.latitude ?: return
        val lng = manifest.longitude ?: return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // Drops any earlier listener first, so repeated calls from onResume, startDiagnostics and
        // startSceneView never register two.
        stopGpsDiagnostics()
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager = manager
        // With the GPS provider off, placeholder dashes are shown and no listener is registered.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsDiagnostic = "保存地点まで -- / 現在地の精度 --"
            renderDiagnostics()
            return
        }
        val listener = LocationListener { location ->
            val distance = FloatArray(1)
            // distanceBetween writes the distance in metres to distance[0]; 12.4 m and an accuracy
            // of 4.6 m display as about 12m and ±5m.
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                lat,
                lng,
                distance,
            )
            latestGpsAccuracyM = location.accuracy.toDouble()
            gpsDiagnostic = "保存地点まで 約${Math.round(distance[0])}m / " +
                "現在地の精度 ±${Math.round(location.accuracy)}m"
            runOnUiThread { renderDiagnostics() }
        }
        locationListener = listener
        try {
            // A 1000 ms minimum interval and a 0 m minimum distance request an update about every
            // second even when the user stands still.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener)
        } catch (_: Exception) {
            gpsDiagnostic = "保存地点まで -- / 現在地の精度 --"
            renderDiagnostics()
        }
    }

    private fun stopGpsDiagnostics() {
        // locationManager is kept for reuse; only the listener is cleared, so a second stop
        // without a new start is a no-op.
        val manager = locationManager ?: return
        val listener = locationListener ?: return
        try { manager.removeUpdates(listener) } catch (_: Exception) {}
        locationListener = null
    }

    // The renderer pushes a fresh reading every frame; upload an automatic
    // sample at most once every 5 seconds, capped at 12 per session.
    private fun handleQualityReading(reading: GeoArQualityReading) {
        latestQualityReading = reading
        val now = System.currentTimeMillis()
        // Once 12 automatic samples are sent, later readings only update latestQualityReading.
        if (autoQualitySamples.get() >= 12) return
        val last = lastQualityUploadAt.get()
        if (now - last < 5_000L) return
        // compareAndSet lets just one of two concurrent readings claim a slot; after an upload at
        // time T, a reading at T+3 s is skipped and one at T+6 s uploads.
        if (lastQualityUploadAt.compareAndSet(last, now)) {
            autoQualitySamples.incrementAndGet()
            uploadQualitySample(reading, sampleKind = "auto")
        }
    }

    private fun uploadQualitySample(
        reading: GeoArQualityReading,
        sampleKind: String,
        observedOffsetM: Double? = null,
        observedOffsetBucket: String? = null,
    ) {
        // Without a token or diagnosticManifest the sample is dropped silently, manual ones
        // included.
        val token = launchToken ?: return
        val manifest = diagnosticManifest ?: return
        val sample = GeoArQualitySample(
            UUID.randomUUID().toString(),
            measurementSessionUid,
            reading.renderer,
            sampleKind,
            reading.cameraTracking,
            reading.earthTracking,
            reading.horizontalAccuracyM,
            reading.verticalAccuracyM,
            reading.yawAccuracyDeg,
            reading.targetDistanceM,
            latestGpsAccuracyM,
            manifest.captureAccuracyM,
            vpsDiagnostic.removePrefix("VPS:").take(64),
            reading.anchorMode,
            observedOffsetM,
            observedOffsetBucket,
            Build.MANUFACTURER.take(80),
            Build.MODEL.take(120),
            "0.1.1".take(40),
        )
        // Uploads queue on the same executor, behind any pending asset loads.
        executor.execute {
            try {
                NativeArApi.postGeoQuality(token, sample)
            } catch (_: Exception) {
                // Quality uploads are best-effort and never interrupt AR.
            }
        }
    }

    // Lets the user record the observed AR position offset by picking the
    // nearest of a fixed set of buckets.
    private fun showManualOffsetDialog() {
        // The dialog opens only once some renderer has produced a reading.
        val reading = latestQualityReading ?: run {
            if (::status.isInitialized) status.text = "位置が安定してから実測ずれを記録してください。"
            return
        }
        val options = arrayOf("0.5m以内", "1m以内", "2m以内", "5m以内", "5m超")
        // Each option index maps to a metre value and a label at the same index; picking index 2
        // sends 2.0 and "le_2", while the last option sends 7.5 and "gt_5".
        val bucketValues = arrayOf(0.5, 1.0, 2.0, 5.0, 7.5)
        val bucketLabels = arrayOf(
            "le_0_5", "le_1", "le_2", "le_5", "gt_5",
        )
        AlertDialog.Builder(this)
            .setTitle("実際のAR位置ずれ")
            .setMessage("目印（ベンチ・看板・地面の印など）に対して、見た目で最も近いずれを選んでください。")
            .setItems(options) { _, index ->
                uploadQualitySample(
                    reading,
                    sampleKind = "manual",
                    observedOffsetM = bucketValues[index],
                    observedOffsetBucket = bucketLabels[index],
                )
                if (::status.isInitialized) status.text = "実測ずれを記録しました: ${options[index]}"
            }
            .setNegativeButton("キャンセル", null)
            .show()
    }

    private fun renderDiagnostics() {
        // Guarded because callbacks can fire before the lateinit view exists.
        if (::diagnostics.isInitialized) diagnostics.text = "$gpsDiagnostic / $vpsDiagnostic"
    }

    override fun onResume() {
        super.onResume()
        // Returning from the ARCore install prompt lands here with installRequested set and no
        // session, which retries session creation.
        if (installRequested && session == null && !sceneViewActive) createSessionAndLoad()
        try {
            if (!sceneViewActive) {
                session?.resume()
                if (::surface.isInitialized) surface.onResume()
            }
            // GPS updates stopped in onPause are restarted once a manifest is known.
            if (diagnosticManifest != null) startGpsDiagnostics()
        } catch (_: Exception) {}
    }

    override fun onPause() {
        // GPS updates stop on every pause regardless of which renderer is active.
        stopGpsDiagnostics()
        // While SceneView is active it handles its own camera, so the legacy surface and session
        // are left alone.
        if (!sceneViewActive) {
            if (::surface.isInitialized) surface.onPause()
            try {
                session?.pause()
            } catch (_: Exception) {
            }
        }
        super.onPause()
    }

    override fun onDestroy() {
        stopGpsDiagnostics()
        if (::renderer.isInitialized) {
            renderer.releaseAnchor()
            renderer.session = null
        }
        val closing = session
        session = null
        // shutdownNow drops queued loads and uploads and interrupts the running task.
        executor.shutdownNow()
        if (closing != null) {
            // Close the ARCore session off the main thread.
            Thread {
                try { closing.close() } catch (_: Exception) {}
            }.start()
        }
        super.onDestroy()
    }

    private fun finishWithWeb(message: String, fallback: String? = null) {
        if (message.isNotBlank() && ::status.isInitialized) status.text = message
        val path = fallback?.takeIf { it.startsWith("/") } ?: launchWebFallback?.takeIf { it.startsWith("/") }
            ?: "/ar_conversion.html"
        // The chosen path is appended to a fixed https origin and opened with ACTION_VIEW before
        // this activity finishes.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example$path")))
        finish()
    }
}
