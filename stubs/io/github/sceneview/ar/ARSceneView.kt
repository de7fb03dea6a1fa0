// Stand-in for the AR renderer library's io.github.sceneview.ar.ARSceneView composable (not served here): runs the real
// ARCore session with the modes given, but draws nothing.
package io.github.sceneview.ar

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.android.filament.gltfio.FilamentInstance
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.Engine
import io.github.sceneview.ModelLoader
import io.github.sceneview.ar.scene.SceneUnderstanding

class ARSceneScope {
    /**
     * This AnchorNode only runs its content, and nothing is placed at the anchor's pose as the
     * library's AnchorNode does.
     */
    @Composable
    fun AnchorNode(anchor: Anchor, content: @Composable ARSceneScope.() -> Unit) {
        content()
    }

    /**
     * ModelNode's empty body shows nothing, whereas the library's ModelNode adds the model
     * instance to the scene.
     */
    @Composable
    fun ModelNode(
        modelInstance: FilamentInstance,
        autoAnimate: Boolean,
        animationLoop: Boolean,
        centerOrigin: Float3,
        scale: Float3,
    ) {
    }
}

/**
 * This stub never reads engine, modelLoader, planeRenderer or sceneUnderstanding and draws no
 * camera image, unlike the library's ARSceneView, which renders the camera feed and the scene.
 */
@Composable
fun ARSceneView(
    modifier: Modifier,
    engine: Engine,
    modelLoader: ModelLoader,
    planeFindingMode: Config.PlaneFindingMode,
    depthMode: Config.DepthMode,
    geospatialMode: Config.GeospatialMode,
    focusMode: Config.FocusMode,
    planeRenderer: Boolean,
    sceneUnderstanding: SceneUnderstanding,
    onSessionCreated: (Session) -> Unit,
    onSessionFailed: (Exception) -> Unit,
    onConfigDowngraded: (String) -> Unit,
    onTrackingFailureChanged: (TrackingFailureReason?) -> Unit,
    onSessionUpdated: (Session, Frame) -> Unit,
    content: @Composable ARSceneScope.() -> Unit,
) {
    val context = LocalContext.current
    var session by remember { mutableStateOf<Session?>(null) }
    val trackingFailureChanged by rememberUpdatedState(onTrackingFailureChanged)
    val sessionUpdated by rememberUpdatedState(onSessionUpdated)

    DisposableEffect(context) {
        var created: Session? = null
        try {
            created = Session(context)
            val config = Config(created)
            config.setPlaneFindingMode(planeFindingMode)
            config.setFocusMode(focusMode)
            if (created.isDepthModeSupported(depthMode)) {
                config.setDepthMode(depthMode)
            } else {
                onConfigDowngraded("depthMode $depthMode -> ${config.depthMode}")
            }
            if (created.isGeospatialModeSupported(geospatialMode)) {
                config.setGeospatialMode(geospatialMode)
            } else {
                onConfigDowngraded("geospatialMode $geospatialMode -> ${config.geospatialMode}")
            }
            created.configure(config)
            created.resume()
        } catch (error: Throwable) {
            // ARCore's native side fails with Errors (e.g. a missing library), which callers still get as an Exception.
            created?.close()
            created = null
            onSessionFailed(error as? Exception ?: RuntimeException(error))
        }
        created?.let {
            session = it
            onSessionCreated(it)
        }
        onDispose {
            session = null
            created?.close()
        }
    }

    LaunchedEffect(session) {
        val running = session ?: return@LaunchedEffect
        var lastReason: TrackingFailureReason? = null
        while (true) {
            withFrameNanos { }
            val frame = try {
                running.update()
            } catch (_: Exception) {
                continue
            }
            val reason = frame.camera.trackingFailureReason
            if (reason != lastReason) {
                lastReason = reason
                trackingFailureChanged(reason)
            }
            sessionUpdated(running, frame)
        }
    }

    Box(modifier) {
        ARSceneScope().content()
    }
}
