/*
 * Renders geolocated AR content on the GL thread. Each frame draws the camera background, then
 * checks camera tracking, Earth tracking, accuracy thresholds and the distance to the manifest's
 * target, reporting status until every check passes. The manifest and its renderables arrive
 * through setManifest, and per-item GL renderers are built later in ensureSceneRenderers during
 * drawing. "memory" experiences place local anchors in front of the camera at an estimated ground
 * height; other types resolve one terrain anchor asynchronously, guarded by resolvingTerrain and
 * terrainRequest. Anchors already placed keep being drawn when geospatial tracking or accuracy
 * drops, and each anchor prefers the photo GLB renderer over the billboard.
 */
package com.lantedor.arapp.ar

import android.opengl.GLES30
import android.opengl.GLSurfaceView
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.Earth
import com.google.ar.core.Frame
import com.google.ar.core.GeospatialPose
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * displayRotation is read whenever display geometry is pushed to the session, reportStatus
 * receives status messages, and reportQuality receives one reading per frame that gets past the
 * accuracy thresholds.
 */
class GeoArRenderer(
    private val displayRotation: () -> Int,
    private val reportStatus: (String) -> Unit,
    private val reportQuality: (GeoArQualityReading) -> Unit = {},
) : GLSurfaceView.Renderer {
    @Volatile var session: Session? = null
    @Volatile private var manifest: NativeArSession? = null
    @Volatile private var pendingSceneRenderables: List<NativeArRenderable>? = null
    private val background = CameraBackgroundRenderer()
    private val billboard = BillboardRenderer()
    private val photoGlb = PhotoGlbRenderer()
    @Volatile private var anchor: Anchor? = null
    private var sceneBillboards: List<BillboardRenderer> = emptyList()
    private var scenePhotoGlbs: List<PhotoGlbRenderer> = emptyList()
    private var sceneAnchors: MutableList<Anchor?> = mutableListOf()
    // True while a terrain anchor resolve is in flight, so onDrawFrame starts at most one at a
    // time; reset by the callback, a thrown request, setManifest and releaseAnchor.
    private val resolvingTerrain = AtomicBoolean(false)
    // Counts setManifest and releaseAnchor calls, so a terrain result for an earlier request is dropped.
    private val terrainRequest = AtomicInteger()
    // Assumed camera height above the ground in metres, subtracted from the camera y to estimate
    // the ground for local anchors.
    private val localCameraHeightEstimateM = 1.4f

    // Clears all placed anchors and scene renderers, then stores the renderables as pending so
    // ensureSceneRenderers rebuilds them on the next tracked frame. Bumping terrainRequest makes
    // any terrain callback still in flight detach its anchor instead of installing it.
    fun setManifest(value: NativeArSession, renderables: List<NativeArRenderable>) {
        manifest = value
        anchor?.detach()
        anchor = null
        sceneAnchors.forEach { it?.detach() }
        sceneAnchors.clear()
        sceneBillboards = emptyList()
        scenePhotoGlbs = emptyList()
        pendingSceneRenderables = renderables
        resolvingTerrain.set(false)
        terrainRequest.incrementAndGet()
        // Without memory scene items only the first renderable is used, loaded into the shared
        // primary renderers.
        if (value.memorySceneItems.isEmpty() && renderables.isNotEmpty()) {
            val first = renderables.first()
            billboard.setBitmap(first.bitmap)
            photoGlb.setAsset(first.photoGlb)
        }
    }

    // Anchors are dropped but sceneAnchors keeps its size with null slots, so the placement loop
    // in onDrawFrame fills the same indices again on a later frame.
    fun releaseAnchor() {
        anchor?.detach()
        anchor = null
        sceneAnchors.forEach { it?.detach() }
        sceneAnchors = MutableList(sceneAnchors.size) { null }
        resolvingTerrain.set(false)
        terrainRequest.incrementAndGet()
    }

    // Consumes the pending renderables once. It runs from onDrawFrame, so the new renderers are
    // created on the GL thread. If the manifest is null the pending list is still discarded.
    private fun ensureSceneRenderers() {
        val pending = pendingSceneRenderables ?: return
        pendingSceneRenderables = null
        val current = manifest ?: return
        if (current.memorySceneItems.isEmpty()) {
            if (pending.isNotEmpty()) {
                val first = pending.first()
                billboard.setBitmap(first.bitmap)
                photoGlb.setAsset(first.photoGlb)
            }
            return
        }
        // Pairs items with renderables by index; extra entries on either side get no renderer,
        // e.g. 3 items and 2 renderables give 2.
        val count = minOf(current.memorySceneItems.size, pending.size)
        sceneBillboards = List(count) { index ->
            BillboardRenderer().also {
                it.createOnGlThread()
                it.setBitmap(pending[index].bitmap)
            }
        }
        scenePhotoGlbs = List(count) { index ->
            PhotoGlbRenderer().also {
                it.createOnGlThread()
                it.setAsset(pending[index].photoGlb)
            }
        }
        sceneAnchors = MutableList(count) { null }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        background.createOnGlThread()
        billboard.createOnGlThread()
        photoGlb.createOnGlThread()
    }

    // Sizes are clamped to at least 1 so the stored viewport is never zero.
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewportWidth = max(1, width)
        viewportHeight = max(1, height)
        GLES30.glViewport(0, 0, viewportWidth, viewportHeight)
        session?.setDisplayGeometry(displayRotation(), viewportWidth, viewportHeight)
    }
    // The session the background texture was last handed to, so the texture is bound once per
    // session, not every frame.
    private var cameraTextureBoundTo: Session? = null
    private var viewportWidth = 1
    private var viewportHeight = 1
    private var lastStatusAt = 0L

    private fun hasPlacedContent(): Boolean {
        return anchor != null || sceneAnchors.any { it != null }
    }

    // Returns true when anything was drawn. Scene anchors are tried first; the primary anchor is
    // used only when no scene slot holds an anchor.
    private fun drawPlacedContent(camera: Camera, current: NativeArSession): Boolean {
        val items = current.memorySceneItems
        if (items.isNotEmpty() && sceneBillboards.isNotEmpty()) {
            val count = minOf(sceneAnchors.size, sceneBillboards.size, items.size)
            var drawn = false
            for (index in 0 until count) {
                val anchored = sceneAnchors[index] ?: continue
                drawn = true
                val handled = scenePhotoGlbs.getOrNull(index)?.draw(anchored, camera, items[index].displayHeightM) == true
                if (!handled) {
                    sceneBillboards[index].draw(anchored, camera, items[index].displayHeightM)
                }
            }
            if (drawn) return true
        }
        anchor?.let {
            drawPrimary(it, camera, current.displayHeightM)
            return true
        }
        return false
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        val s = session ?: return
        // Binding waits until the background texture exists (id above zero), and display geometry
        // is set again alongside it.
        if (cameraTextureBoundTo != s && background.textureId > 0) {
            s.setCameraTextureName(background.textureId)
            s.setDisplayGeometry(displayRotation(), viewportWidth, viewportHeight)
            cameraTextureBoundTo = s
        }
        // A failed update skips this frame only; the next frame tries again.
        val frame: Frame = try { s.update() } catch (e: Exception) { return }
        background.draw(frame)
        val camera = frame.camera
        if (camera.trackingState != TrackingState.TRACKING) {
            statusThrottled("カメラの位置を認識しています…")
            return
        }
        val current = manifest ?: run {
            statusThrottled("ARデータを読み込んでいます…")
            return
        }
        // Runs only after camera tracking and a manifest are present.
        ensureSceneRenderers()
        if (!current.usesGeospatial) {
            statusThrottled("normal ARはWeb版で表示します。")
            return
        }
        val earth: Earth = s.earth ?: return
        // In each of the following degraded cases, content already placed keeps being drawn and
        // only an empty scene shows the status message.
        if (earth.trackingState != TrackingState.TRACKING) {
            if (hasPlacedContent()) {
                drawPlacedContent(camera, current)
            } else {
                statusThrottled("VPS / GPSで場所を認識しています。周囲をゆっくり映してください。")
            }
            return
        }
        val geo: GeospatialPose = earth.cameraGeospatialPose
        val h = geo.horizontalAccuracy
        val v = geo.verticalAccuracy
        val yaw = geo.orientationYawAccuracy
        // Non-finite or non-positive horizontal accuracy, or non-finite or negative yaw accuracy,
        // means the pose is not usable yet.
        if (!h.isFinite() || h <= 0.0 || !yaw.isFinite() || yaw < 0.0) {
            if (hasPlacedContent()) {
                drawPlacedContent(camera, current)
            } else {
                statusThrottled("位置精度を確認しています…")
            }
            return
        }
        if (h > current.horizontalAccuracyThresholdM || yaw > current.orientationYawAccuracyThresholdDeg) {
            if (hasPlacedContent()) {
                drawPlacedContent(camera, current)
            } else {
                statusThrottled("位置を安定させています… ±${h.roundToInt()}m / 向き±${yaw.roundToInt()}°")
            }
            return
        }
        val lat = current.latitude ?: return
        val lng = current.longitude ?: return
        val distance = haversineM(geo.latitude, geo.longitude, lat, lng)
        // The anchorMode label is "terrain" only for "memory_giant"; every other experience type
        // reports "local_after_geofence".
        reportQuality(GeoArQualityReading(
            renderer = "legacy",
            cameraTracking = camera.trackingState.name,
            earthTracking = earth.trackingState.name,
            horizontalAccuracyM = h,
            verticalAccuracyM = v.takeIf { it.isFinite() && it >= 0.0 },
            yawAccuracyDeg = yaw,
            targetDistanceM = distance,
            anchorMode = if (current.experienceType == "memory_giant") "terrain" else "local_after_geofence",
        ))
        val activationRadius = current.activationRadiusM ?: 100.0
        val captureAccuracy = max(0.0, current.captureAccuracyM ?: 0.0)
        // Current and capture accuracy are combined as a hypotenuse. Example: h = 3 and capture =
        // 4 give 5; at distance 104 with the default radius 100, 104 - 5 = 99 is within range, so
        // placement goes ahead.
        val combinedAccuracy = hypot(h, captureAccuracy)
        if (distance - combinedAccuracy > activationRadius) {
            statusThrottled("AR地点まで約${distance.roundToInt()}m・現在精度±${h.roundToInt()}m・撮影時±${captureAccuracy.roundToInt()}m・合成±${combinedAccuracy.roundToInt()}m")
            return
        }
        if (current.experienceType == "memory") {
            val items = current.memorySceneItems
            if (items.isNotEmpty() && sceneBillboards.isNotEmpty()) {
                try {
                    val cameraPose = camera.pose
                    val forward = cameraPose.compose(Pose.makeTranslation(0f, 0f, -1f))
                    val fx = forward.tx() - cameraPose.tx()
                    val fz = forward.tz() - cameraPose.tz()
                    // The camera forward vector is flattened to the ground plane and normalised;
                    // the 0.001 floor avoids dividing by zero when the camera looks straight up or
                    // down.
                    val horizontal = sqrt((fx * fx + fz * fz).toDouble()).toFloat().coerceAtLeast(0.001f)
                    val forwardX = fx / horizontal
                    val forwardZ = fz / horizontal
                    // Example: camera y 0.2 with ground offset 0 gives ground y 0.2 - 1.4 = -1.2.
                    val groundY = cameraPose.ty() - localCameraHeightEstimateM + current.groundOffsetM.toFloat()
                    val count = minOf(items.size, sceneBillboards.size)
                    // Resets all slots if the anchor list no longer matches the renderer count.
                    if (sceneAnchors.size != count) sceneAnchors = MutableList(count) { null }
                    for (index in 0 until count) {
                        // Only empty slots are placed, so a placed item stays fixed while the
                        // camera moves.
                        if (sceneAnchors[index] != null) continue
                        val item = items[index]
                        // Rotate the horizontal forward direction by the item's angle.
                        val angle = Math.toRadians(item.angleDeg.toDouble())
                        val cos = cos(angle).toFloat()
                        val sin = sin(angle).toFloat()
                        // Example: forward (0, -1) with angle 90° gives direction (1, 0), so the
                        // item sits localDisplayDistanceM along +x from the camera.
                        val directionX = forwardX * cos - forwardZ * sin
                        val directionZ = forwardX * sin + forwardZ * cos
                        val x = cameraPose.tx() + directionX * item.localDisplayDistanceM
                        val z = cameraPose.tz() + directionZ * item.localDisplayDistanceM
                        sceneAnchors[index] = s.createAnchor(Pose.makeTranslation(x, groundY, z))
                    }
                    if (count > 1) {
                        statusThrottled("撮影地点判定OK・${count}枚の思い出をまとめて表示しています。")
                    } else {
                        statusThrottled("撮影地点判定OK・正面${current.localDisplayDistanceM}mに表示しています。")
                    }
                } catch (error: Exception) {
                    reportStatus("思い出ARの配置を再試行します: ${error.javaClass.simpleName}")
                }
                val count = minOf(sceneAnchors.size, sceneBillboards.size, items.size)
                for (index in 0 until count) {
                    val anchored = sceneAnchors[index] ?: continue
                    val handled = scenePhotoGlbs.getOrNull(index)?.draw(anchored, camera, items[index].displayHeightM) == true
                    if (!handled) {
                        sceneBillboards[index].draw(anchored, camera, items[index].displayHeightM)
                    }
                }
                return
            }
            // Fallback for "memory" without scene renderers: one anchor straight ahead on the
            // flattened forward direction, at localDisplayDistanceM.
            if (anchor == null) {
                try {
                    val cameraPose = camera.pose
                    val forward = cameraPose.compose(Pose.makeTranslation(0f, 0f, -current.localDisplayDistanceM))
                    val fx = forward.tx() - cameraPose.tx()
                    val fz = forward.tz() - cameraPose.tz()
                    val horizontal = sqrt((fx * fx + fz * fz).toDouble()).toFloat().coerceAtLeast(0.001f)
                    val x = cameraPose.tx() + fx / horizontal * current.localDisplayDistanceM
                    val z = cameraPose.tz() + fz / horizontal * current.localDisplayDistanceM
                    // Ground height is estimated from the camera height.
                    val eyeY = cameraPose.ty()
                    val groundY = eyeY - localCameraHeightEstimateM + current.groundOffsetM.toFloat()
                    anchor = s.createAnchor(Pose.makeTranslation(x, groundY, z))
                } catch (error: Exception) {
                    reportStatus("普通ARの配置を再試行します: ${error.javaClass.simpleName}")
                }
            }
            anchor?.let { drawPrimary(it, camera, current.displayHeightM) }
            return
        }
        // compareAndSet lets only one frame start a terrain resolve while none is pending.
        if (anchor == null && resolvingTerrain.compareAndSet(false, true)) {
            statusThrottled("地面を確認しています…")
            try {
                val request = terrainRequest.get()
                // Anchors at the target latitude and longitude, groundOffsetM above the terrain,
                // with an identity rotation.
                earth.resolveAnchorOnTerrainAsync(
                    lat,
                    lng,
                    current.groundOffsetM,
                    0f, 0f, 0f, 1f,
                ) { resolved, state ->
                    if (request != terrainRequest.get()) {
                        resolved?.detach()
                        return@resolveAnchorOnTerrainAsync
                    }
                    resolvingTerrain.set(false)
                    if (state == Anchor.TerrainAnchorState.SUCCESS && resolved != null) {
                        anchor = resolved
                        reportStatus("高精度ARを表示しています。位置精度±${h.roundToInt()}m")
                    } else {
                        // A failed resolve leaves anchor null and the flag cleared, so a later
                        // frame requests again.
                        resolved?.detach()
                        reportStatus("地面への固定に失敗しました。少し移動して再試行します。")
                    }
                }
            } catch (error: Exception) {
                resolvingTerrain.set(false)
                reportStatus("地面への固定を再試行します: ${error.javaClass.simpleName}")
            }
        }
        anchor?.let { drawPrimary(it, camera, current.displayHeightM) }
    }

    // The photo GLB renderer reports whether it drew; the billboard is used only when it did not.
    private fun drawPrimary(anchored: Anchor, camera: Camera, displayHeightM: Float) {
        val handled = photoGlb.draw(anchored, camera, displayHeightM)
        if (!handled) billboard.draw(anchored, camera, displayHeightM)
    }

    // Messages closer than 800 ms to the last shown one are dropped, not queued. Direct
    // reportStatus calls bypass this limit and do not reset the timer.
    private fun statusThrottled(message: String) {
        val now = System.currentTimeMillis()
        if (now - lastStatusAt >= 800) { lastStatusAt = now; reportStatus(message) }
    }

    // Great-circle distance in metres on a sphere using the equatorial radius; min(1, sqrt(a))
    // keeps asin in its domain when rounding pushes a slightly above 1.
    private fun haversineM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6_378_137.0
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dp = Math.toRadians(lat2 - lat1); val dl = Math.toRadians(lng2 - lng1)
        val a = sin(dp / 2).pow(2.0) + cos(p1) * cos(p2) * sin(dl / 2).pow(2.0)
        return 2 * r * asin(min(1.0, sqrt(a)))
    }
}
