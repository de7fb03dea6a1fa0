/*
 * Shows GLB models at a geospatial target in ARCore through SceneView in Compose, and reports
 * status text, quality readings and fatal errors through callbacks. On every frame,
 * onSessionUpdated calls placeSceneViewAnchors. It checks camera tracking, Earth tracking, pose
 * accuracy and distance to the target, then fills the shared anchor list. For "memory" experiences
 * it places anchors around the camera; otherwise it resolves one terrain anchor. The content
 * lambda reads that list and draws each loaded model under its anchor. All state is keyed on
 * manifest.orderUid, and disposal detaches the anchors and clears alive so that late terrain
 * callbacks discard their result.
 */
package com.lantedor.arapp.ar

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.google.android.filament.gltfio.FilamentInstance
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.ar.ARSceneView
import io.github.sceneview.ar.scene.SceneUnderstanding
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberModelInstance
import io.github.sceneview.rememberModelLoader
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/**
 * Minimum gap between status callbacks; reportStatus drops any message that arrives inside this
 * window.
 */
private const val STATUS_THROTTLE_MS = 800L

/**
 * Every asset must have a loaded instance within this time after composition, or the fatal
 * fallback fires.
 */
private const val MODEL_LOAD_TIMEOUT_MS = 60_000L

/**
 * Assumed height of the device above the ground, subtracted from the camera's y so local models
 * sit near the floor.
 */
private const val LOCAL_CAMERA_HEIGHT_ESTIMATE_M = 1.4f

/**
 * One model to show. key identifies it both in Compose and in the loaded map; localDistanceM and
 * angleDeg matter only for "memory" placement.
 */
private data class SceneViewAsset(
    val key: String,
    val glbUrl: String,
    val displayHeightM: Float,
    val localDistanceM: Float,
    val angleDeg: Float,
)


@Composable
internal fun SceneViewGeoArContent(
    manifest: NativeArSession,
    onStatus: (String) -> Unit,
    onVpsStatus: (String) -> Unit,
    onQualitySample: (GeoArQualityReading) -> Unit,
    onFatal: (String) -> Unit,
) {
    val engine = rememberEngine()
    val modelLoader = rememberModelLoader(engine)
    val assets = remember(manifest.orderUid) { manifest.sceneViewAssets() }
    /**
     * Index-aligned with assets and prefilled with nulls. A null slot means the model is not
     * placed yet, and placement only fills null slots. Terrain mode only ever fills index 0.
     */
    val anchors = remember(manifest.orderUid) { mutableStateListOf<Anchor?>().apply { repeat(assets.size) { add(null) } } }
    /**
     * Holds the key of each asset whose model instance became non-null; the timeout check reads
     * it.
     */
    val loaded = remember(manifest.orderUid) { mutableStateMapOf<String, Boolean>() }
    /**
     * Stops a second terrain resolve from starting while one is pending, since onSessionUpdated
     * runs on every frame.
     */
    val resolvingTerrain = remember(manifest.orderUid) { AtomicBoolean(false) }
    val fatalSent = remember(manifest.orderUid) { AtomicBoolean(false) }
    /**
     * Set to false on disposal so a terrain callback that arrives late detaches its anchor instead
     * of storing it.
     */
    val alive = remember(manifest.orderUid) { AtomicBoolean(true) }
    val lastStatusAt = remember(manifest.orderUid) { AtomicLong(0L) }

    // Give up on SceneView if any model is still not loaded after the timeout.
    LaunchedEffect(manifest.orderUid, assets.size) {
        // The timeout restarts whenever orderUid or the asset count changes.
        delay(MODEL_LOAD_TIMEOUT_MS)
        // With no assets, any returns false, so an empty manifest never triggers this fallback.
        if (assets.any { loaded[it.key] != true }) {
            reportFatal(fatalSent, onFatal, "SceneView GLBの読み込みがタイムアウトしました。従来ARへ切り替えます。")
        }
    }
    DisposableEffect(manifest.orderUid) {
        onDispose {
            alive.set(false)
            anchors.forEach { anchor ->
                try {
                    // Exceptions are swallowed so that one failed detach does not stop the
                    // remaining anchors from being released.
                    anchor?.detach()
                } catch (_: Exception) {
                }
            }
            // After the clear the list is empty, so the index < anchors.size check in placement
            // and getOrNull in the content skip every slot.
            anchors.clear()
        }
    }

    ARSceneView(
        modifier = Modifier.fillMaxSize(),
        engine = engine,
        modelLoader = modelLoader,
        planeFindingMode = Config.PlaneFindingMode.DISABLED,
        depthMode = Config.DepthMode.AUTOMATIC,
        geospatialMode = Config.GeospatialMode.ENABLED,
        focusMode = Config.FocusMode.AUTO,
        planeRenderer = false,
        sceneUnderstanding = SceneUnderstanding(
            depth = true,
            semantics = true,
            occlusions = false,
            face = false,
        ),
        onSessionCreated = { session ->
            if (!session.isGeospatialModeSupported(Config.GeospatialMode.ENABLED)) {
                reportFatal(fatalSent, onFatal, "この端末はGeospatial ARに対応していません。")
            } else {
                val lat = manifest.latitude
                val lon = manifest.longitude
                if (lat != null && lon != null) {
                    try {
                        // Runs only when the target coordinates exist and reports the availability
                        // enum name. A synchronous exception is reported by its class name
                        // instead.
                        session.checkVpsAvailabilityAsync(lat, lon) { availability ->
                            onVpsStatus("VPS:${availability.name}")
                        }
                    } catch (error: Exception) {
                        onVpsStatus("VPS:${error.javaClass.simpleName}")
                    }
                }
            }
        },
        onSessionFailed = { error ->
            reportFatal(fatalSent, onFatal, "SceneView ARCore開始失敗: ${error.javaClass.simpleName}")
        },
        onConfigDowngraded = { downgrade ->
            reportStatus(lastStatusAt, onStatus, "AR機能を端末対応範囲へ調整しました: $downgrade")
        },
        onTrackingFailureChanged = { reason ->
            if (reason != null && reason.name != "NONE") {
                // NONE means no failure, so status text appears only for a real tracking problem.
                reportStatus(lastStatusAt, onStatus, "カメラ追跡を回復しています: ${reason.name}")
            }
        },
        onSessionUpdated = { session, frame ->
            placeSceneViewAnchors(
                session = session,
                frameCameraPose = frame.camera.pose,
                cameraTracking = frame.camera.trackingState,
                manifest = manifest,
                assets = assets,
                anchors = anchors,
                resolvingTerrain = resolvingTerrain,
                alive = alive,
                status = { message -> reportStatus(lastStatusAt, onStatus, message) },
                reportQuality = onQualitySample,
            )
        },
    ) {
        assets.forEachIndexed { index, asset ->
            key(asset.key) {
                // Stays null until the GLB has loaded; this effect reruns when it changes.
                val instance = rememberModelInstance(modelLoader, asset.glbUrl)
                LaunchedEffect(asset.key, instance) {
                    if (instance != null) {
                        loaded[asset.key] = true
                    } else {
                        reportStatus(lastStatusAt, onStatus, "3Dモデルを読み込んでいます…")
                    }
                }
                // getOrNull copes with the list being shorter than assets after disposal clears
                // it.
                val anchor = anchors.getOrNull(index)
                if (anchor != null && instance != null) {
                    AnchorNode(anchor = anchor) {
                        ModelNode(
                            modelInstance = instance,
                            autoAnimate = true,
                            animationLoop = true,
                            centerOrigin = Float3(0f, -1f, 0f),
                            scale = Float3(exactHeightScale(instance, asset.displayHeightM)),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Example: the last message went out at 1000 ms. A call at 1500 ms is dropped (gap 500 < 800), and
 * one at 1900 ms is emitted. compareAndSet lets only one of two racing callers claim the same
 * window.
 */
private fun reportStatus(
    lastStatusAt: AtomicLong,
    onStatus: (String) -> Unit,
    message: String,
) {
    val now = System.currentTimeMillis()
    val previous = lastStatusAt.get()
    if (now - previous >= STATUS_THROTTLE_MS && lastStatusAt.compareAndSet(previous, now)) {
        onStatus(message)
    }
}

private fun reportFatal(
    fatalSent: AtomicBoolean,
    onFatal: (String) -> Unit,
    message: String,
) {
    // One-shot per order: only the first fatal message reaches onFatal, so the fallback is not
    // triggered twice.
    if (fatalSent.compareAndSet(false, true)) {
        onFatal(message)
    }
}

// Scale factor that makes the model's bounding-box height equal the target height.
private fun exactHeightScale(
    instance: FilamentInstance,
    targetHeightM: Float,
): Float {
    // halfExtent[1] is the half-size on the y axis. Example: a half-extent of 0.5 gives height
    // 1.0, and a 1.7 m target then yields scale 1.7.
    val authoredHeight = instance.asset.boundingBox.halfExtent[1] * 2f
    // A degenerate or non-finite box keeps the authored size and avoids dividing by near zero.
    if (!authoredHeight.isFinite() || authoredHeight <= 0.000001f) return 1f
    return if (targetHeightM.isFinite() && targetHeightM > 0f) {
        targetHeightM / authoredHeight
    } else {
        1f
    }
}

/**
 * With no memory items, the session itself becomes a single asset keyed by orderUid, or the list
 * is empty without a URL. Otherwise each item with a non-blank URL becomes an asset. Dropped items
 * shift indices, so anchors align with this filtered list.
 */
private fun NativeArSession.sceneViewAssets(): List<SceneViewAsset> {
    if (memorySceneItems.isEmpty()) {
        val url = glbUrl?.takeIf(String::isNotBlank) ?: return emptyList()
        return listOf(
            SceneViewAsset(
                key = orderUid,
                glbUrl = url,
                displayHeightM = displayHeightM,
                localDistanceM = localDisplayDistanceM,
                angleDeg = 0f,
            ),
        )
    }
    return memorySceneItems.mapNotNull { item ->
        val url = item.glbUrl?.takeIf(String::isNotBlank) ?: return@mapNotNull null
        SceneViewAsset(
            key = item.orderUid,
            glbUrl = url,
            displayHeightM = item.displayHeightM,
            localDistanceM = item.localDisplayDistanceM,
            angleDeg = item.angleDeg,
        )
    }
}

/**
 * The gates run in order, and each failing gate posts a status and returns, so placement only
 * happens with tracked, accurate poses near the target.
 */
private fun placeSceneViewAnchors(
    session: Session,
    frameCameraPose: Pose,
    cameraTracking: TrackingState,
    manifest: NativeArSession,
    assets: List<SceneViewAsset>,
    anchors: MutableList<Anchor?>,
    resolvingTerrain: AtomicBoolean,
    alive: AtomicBoolean,
    status: (String) -> Unit,
    reportQuality: (GeoArQualityReading) -> Unit,
) {
    if (cameraTracking != TrackingState.TRACKING) {
        status("カメラの位置を認識しています…")
        return
    }
    val earth = session.earth ?: run {
        status("Geospatial情報を待っています…")
        return
    }
    if (earth.trackingState != TrackingState.TRACKING) {
        status("VPS / GPSで場所を認識しています。周囲をゆっくり映してください。")
        return
    }
    val pose = earth.cameraGeospatialPose
    val horizontalAccuracy = pose.horizontalAccuracy
    val yawAccuracy = pose.orientationYawAccuracy
    // NaN, non-positive horizontal accuracy and negative yaw accuracy count as not yet valid. A
    // yaw accuracy of exactly 0 passes.
    if (!horizontalAccuracy.isFinite() || horizontalAccuracy <= 0.0 || !yawAccuracy.isFinite() || yawAccuracy < 0.0) {
        status("位置精度を確認しています…")
        return
    }
    if (horizontalAccuracy > manifest.horizontalAccuracyThresholdM || yawAccuracy > manifest.orientationYawAccuracyThresholdDeg) {
        status("位置を安定させています… ±${horizontalAccuracy.roundToInt()}m / 向き±${yawAccuracy.roundToInt()}°")
        return
    }
    // Without target coordinates the function returns quietly and reports nothing further.
    val targetLat = manifest.latitude ?: return
    val targetLon = manifest.longitude ?: return
    val distanceM = haversineM(pose.latitude, pose.longitude, targetLat, targetLon)
    // Emitted on every frame that passes the accuracy gates, even when the target is still out of
    // range.
    reportQuality(
        GeoArQualityReading(
            renderer = "sceneview",
            cameraTracking = cameraTracking.name,
            earthTracking = earth.trackingState.name,
            horizontalAccuracyM = horizontalAccuracy,
            verticalAccuracyM = pose.verticalAccuracy.takeIf { it.isFinite() && it >= 0.0 },
            yawAccuracyDeg = yawAccuracy,
            targetDistanceM = distanceM,
            anchorMode = if (manifest.experienceType == "memory_giant") "terrain" else "local_after_geofence",
        ),
    )
    // The radius defaults to 100 m, and a missing or negative capture accuracy counts as 0.
    val activationRadiusM = (manifest.activationRadiusM ?: 100.0)
    val captureAccuracyM = (manifest.captureAccuracyM ?: 0.0).coerceAtLeast(0.0)
    val combinedAccuracyM = hypot(horizontalAccuracy, captureAccuracyM)
    // The combined uncertainty is subtracted in the device's favour. Example: distance 150,
    // current ±30 and capture ±40 give a combined 50, and 150 − 50 = 100 is not above 100, so
    // placement proceeds.
    if (distanceM - combinedAccuracyM > activationRadiusM) {
        status(
            "AR地点まで約${distanceM.roundToInt()}m・現在精度±${horizontalAccuracy.roundToInt()}m・撮影時±${captureAccuracyM.roundToInt()}m・合成±${combinedAccuracyM.roundToInt()}m",
        )
        return
    }
    if (manifest.experienceType == "memory") {
        if (assets.isEmpty()) return
        // Place each model around the camera on the horizontal plane, rotated from the view direction by its angle.
        val forward = frameCameraPose.compose(Pose.makeTranslation(0f, 0f, -1f))
        val dx = forward.tx() - frameCameraPose.tx()
        val dz = forward.tz() - frameCameraPose.tz()
        // Projects that direction onto the horizontal plane. The clamp avoids dividing by zero
        // when the camera looks straight up or down.
        val planarLength = sqrt(dx * dx + dz * dz).coerceAtLeast(0.001f)
        val forwardX = dx / planarLength
        val forwardZ = dz / planarLength
        // A single height shared by all models: the estimated floor plus the manifest's ground
        // offset.
        val y = (frameCameraPose.ty() - LOCAL_CAMERA_HEIGHT_ESTIMATE_M) + manifest.groundOffsetM.toFloat()
        assets.indices.forEach { index ->
            if (index < anchors.size && anchors[index] == null) {
                val asset = assets[index]
                val angle = Math.toRadians(asset.angleDeg.toDouble())
                val cosA = cos(angle).toFloat()
                val sinA = sin(angle).toFloat()
                // Rotates the forward vector in the XZ plane. Example: forward (0, −1) at 90°
                // gives (1, 0), which places the model to the camera's +X side.
                val rotatedX = forwardX * cosA - forwardZ * sinA
                val rotatedZ = forwardX * sinA + forwardZ * cosA
                val x = frameCameraPose.tx() + asset.localDistanceM * rotatedX
                val z = frameCameraPose.tz() + asset.localDistanceM * rotatedZ
                try {
                    // On failure the slot stays null and is retried on the next frame.
                    anchors[index] = session.createAnchor(Pose.makeTranslation(x, y, z))
                } catch (error: Exception) {
                    status("3D AR配置を再試行します: ${error.javaClass.simpleName}")
                }
            }
        }
        // Sent on every frame in this mode; the throttle keeps it from flooding onStatus.
        status(
            if (assets.size > 1) {
                "撮影地点判定OK・${assets.size}個の3Dモデルを表示しています。"
            } else {
                "撮影地点判定OK・正面${manifest.localDisplayDistanceM}mに3D表示しています。"
            },
        )
        return
    }
    // Terrain mode uses only slot 0 and starts a resolve only when none is pending.
    if (anchors.isNotEmpty() && anchors[0] == null && resolvingTerrain.compareAndSet(false, true)) {
        status("地面を確認しています…")
        try {
            // Resolves at the target latitude and longitude, groundOffsetM above the terrain, with
            // an identity rotation quaternion.
            earth.resolveAnchorOnTerrainAsync(
                targetLat,
                targetLon,
                manifest.groundOffsetM,
                0f,
                0f,
                0f,
                1f,
            ) { anchor, state ->
                resolvingTerrain.set(false)
                // The anchor list is Compose state, so update it on the main thread.
                Handler(Looper.getMainLooper()).post {
                    // The composable has been disposed, so the new anchor is released instead of
                    // stored.
                    if (!alive.get()) {
                        try {
                            anchor?.detach()
                        } catch (_: Exception) {
                        }
                        return@post
                    }
                    if (state == Anchor.TerrainAnchorState.SUCCESS && anchor != null) {
                        anchors[0] = anchor
                        // The accuracy shown is the one captured when the resolve started, not the
                        // current one.
                        status("高精度3D ARを表示しています。位置精度±${horizontalAccuracy.roundToInt()}m")
                    } else {
                        try {
                            anchor?.detach()
                        } catch (_: Exception) {
                        }
                        status("地面への固定に失敗しました。少し移動して再試行します。")
                    }
                }
            }
        } catch (error: Exception) {
            // A synchronous throw clears the guard so the next frame can try again.
            resolvingTerrain.set(false)
            status("地面への固定を再試行します: ${error.javaClass.simpleName}")
        }
    }
}

private fun haversineM(
    lat1: Double,
    lon1: Double,
    lat2: Double,
    lon2: Double,
): Double {
    // Spherical distance using the WGS84 equatorial radius; min guards asin against rounding just
    // above 1. Example: a 0.001° latitude difference gives about 111 m.
    val radius = 6_378_137.0
    val p1 = Math.toRadians(lat1)
    val p2 = Math.toRadians(lat2)
    val dp = p2 - p1
    val dl = Math.toRadians(lon2 - lon1)
    val a =
        sin(dp / 2).pow(2.0) +
            cos(p1) * cos(p2) * sin(dl / 2).pow(2.0)
    return 2.0 * radius * asin(min(1.0, sqrt(a)))
}
