package io.github.sceneview.ar.rerun

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.ar.core.Anchor
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.PointCloud
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import io.github.sceneview.ar.arcore.getUpdatedPlanes
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Live AR world stream from the SceneView-AR render loop to a Rerun viewer.
 *
 * Opens a single TCP connection to a sidecar process and speaks the
 * NDJSON wire format defined in [RerunWireFormat].
 *
 * The bridge has two responsibilities:
 *  1. Decouple the AR-frame thread from TCP I/O — `logFrame` only
 *     enqueues a string, a writer coroutine drains the queue.
 *  2. Provide a single "Save & Share" entry point that writes the
 *     control line, waits for the sidecar's ack, and exposes the
 *     resulting path + viewer URL via [requestSaveAndShare].
 *
 * Typical usage:
 * ```kotlin
 * val rerun = remember { RerunBridge(host = "192.168.1.42", port = 9876) }
 *
 * DisposableEffect(Unit) {
 *     rerun.connect()
 *     onDispose { rerun.close() }
 * }
 *
 * ARScene(
 *     onSessionUpdated = { session, frame ->
 *         rerun.logFrame(session, frame)
 *     },
 *     …
 * )
 *
 * // On "Save" button:
 * rerun.requestSaveAndShare { ack ->
 *     Toast.makeText(ctx, ack.viewerUrl, LENGTH_LONG).show()
 * }
 * ```
 *
 * @see RerunWireFormat for the on-the-wire shape.
 */
public class RerunBridge(
    private val host: String = DEFAULT_HOST,
    private val port: Int = DEFAULT_PORT,
    /**
     * Throttle [logFrame] pushes to at most N Hz. Zero or less
     * disables the throttle.
     */
    private val rateHz: Int = DEFAULT_RATE_HZ,
    /**
     * Logger tag for diagnostic messages emitted to logcat. Failure
     * to log is non-fatal — runnable under `JUnit` outside device tests.
     */
    private val tag: String = "RerunBridge",
) {
    // Scope tied to the bridge instance, not to any AR composable.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Buffered channel — every line of a frame waits for the writer; only
    // past 256 unsent lines are the oldest dropped, if the writer falls behind.
    private val outbox = Channel<String>(capacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    @Volatile private var socket: Socket? = null
    @Volatile private var writer: BufferedWriter? = null
    @Volatile private var writerJob: Job? = null
    @Volatile private var readerJob: Job? = null

    @Volatile private var lastEmitNanos: Long = 0L
    private var _isConnected: Boolean by mutableStateOf(false)
    private var _eventsSent: Long by mutableStateOf(0L)

    /** Reactive flag — recomposes the Compose UI when the socket opens / closes. */
    public val isConnected: Boolean get() = _isConnected

    /** Lines written since the last [connect]. */
    public val eventsSent: Long get() = _eventsSent

    private val minIntervalNanos: Long =
        if (rateHz > 0) 1_000_000_000L / rateHz else 0L

    /**
     * Whether the log calls forward to the sidecar. Defaults to `true`;
     * a host can turn it off via [setEnabled] to pause without dropping
     * the socket.
     */
    @Volatile private var enabled: Boolean = true

    /**
     * Open the TCP socket and start the writer coroutine. If a
     * previous connection is still active, this is a no-op.
     *
     * Also spawns a reader coroutine that drains NDJSON ack lines from
     * the sidecar and dispatches them to the listeners registered by
     * pending [requestSaveAndShare] calls. The acks arrive on the same
     * socket, so no separate connection is needed.
     */
    public fun connect() {
        if (writerJob?.isActive == true) return
        _eventsSent = 0
        writerJob =
            scope.launch {
                var localSocket: Socket? = null
                var localWriter: BufferedWriter? = null
                var localReaderJob: Job? = null
                try {
                    val s = Socket()
                    s.connect(InetSocketAddress(host, port), 2_000)
                    val w = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
                    localSocket = s
                    localWriter = w
                    socket = s
                    writer = w
                    _isConnected = true

                    // Spawn the reader on the same socket — co-located
                    // lifecycle means a dead socket kills both halves
                    // without extra coordination.
                    localReaderJob =
                        scope.launch { readSidecarAcks(s) }
                    readerJob = localReaderJob

                    for (line in outbox) {
                        try {
                            w.write(line)
                            w.flush()
                            _eventsSent += 1
                        } catch (e: Exception) {
                            logWarning("write failed: ${e.message}")
                            break
                        }
                    }
                } catch (e: Exception) {
                    logWarning("connect to $host:$port failed: ${e.message}")
                } finally {
                    _isConnected = false
                    try {
                        localWriter?.close()
                    } catch (e: Exception) {
                    }
                    try {
                        localSocket?.close()
                    } catch (e: Exception) {
                    }
                    // Only clear the shared fields if a newer connection hasn't replaced them.
                    if (writer === localWriter) writer = null
                    if (socket === localSocket) socket = null
                    localReaderJob?.cancel()
                    if (readerJob === localReaderJob) readerJob = null
                }
            }
    }

    /**
     * Long-lived NDJSON reader on the bridge's TCP socket. Parses each
     * line as a sidecar→bridge ack and dispatches it to every currently
     * registered listener from [requestSaveAndShare].
     *
     * Blocks on `readLine` until the socket closes; any exception ends
     * the loop and is logged as a clean exit.
     */
    private fun readSidecarAcks(socket: Socket) {
        try {
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) continue
                val ack = RerunWireFormat.parseControlAck(line) ?: continue
                val result =
                    ShareResult(
                        success = ack.success,
                        path = ack.path,
                        viewerUrl = ack.viewerUrl,
                        events = ack.events,
                        reason = ack.reason,
                    )
                notifyAckListeners(result)
            }
        } catch (e: Exception) {
            logVerbose("reader exit: ${e.message}")
        }
        // The socket is gone, so no ack will come for the pending requests.
        notifyAckListeners(ShareResult(success = false, reason = "connection closed before ack"))
    }

    /** Hands [result] to every pending [requestSaveAndShare] listener; one that throws is logged and skipped. */
    private fun notifyAckListeners(result: ShareResult) {
        for (l in ackListeners) {
            try {
                l(result)
            } catch (e: Exception) {
                logWarning("ack listener threw: ${e.message}")
            }
        }
    }

    /** Close the socket and stop the writer coroutine. Safe to call multiple times. */
    public fun disconnect() {
        val job = writerJob
        writerJob = null
        _isConnected = false
        closeQuietly()
        job?.cancel()
    }

    /**
     * Same as [disconnect] but returns the writer [Job] so a caller can
     * `join()` it before moving on, e.g. to wait for the socket to
     * actually die.
     */
    public fun closeAsync(): Job? {
        val job = writerJob
        writerJob = null
        _isConnected = false
        closeQuietly()
        job?.cancel()
        return job
    }

    /**
     * Tear down the bridge for good. After [close], [connect] is a
     * no-op (the scope is cancelled) — recreate the bridge to retry.
     */
    public fun close() {
        disconnect()
        scope.cancel()
        outbox.close()
    }

    /** Pause or resume forwarding without dropping the socket. */
    public fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Forward an AR frame's world state to the sidecar. Pulls:
     *  - the camera pose
     *  - planes that are currently tracking
     *  - a fresh point cloud
     *
     * Throttled to [rateHz] Hz — if a frame arrives sooner than the
     * target interval, the call returns immediately without enqueueing.
     */
    public fun logFrame(
        session: Session,
        frame: Frame,
    ) {
        if (!enabled) return
        val ts = frame.timestamp
        if (!shouldEmit(ts)) return

        // Camera pose — a single line.
        logCameraPose(frame.camera.pose, ts)

        // Only planes currently in TRACKING state are sent.
        for (plane in frame.getUpdatedPlanes()) {
            if (plane.trackingState == TrackingState.TRACKING) {
                enqueue(RerunWireFormat.plane(ts, plane))
            }
        }

        // Point cloud — open the closeable, snapshot it, then release.
        // Failures accessing the point cloud are swallowed.
        try {
            frame.acquirePointCloud().use { cloud ->
                enqueue(RerunWireFormat.pointCloud(ts, cloud))
            }
        } catch (e: Exception) {
            // Logged at verbose level only.
            logVerbose("pointCloud skipped: ${e.message}")
        }
    }

    /** Forward just the camera pose. Useful for callers that gather their own frames. */
    public fun logCameraPose(
        pose: Pose,
        timestampNanos: Long,
    ) {
        if (!enabled) return
        enqueue(RerunWireFormat.cameraPose(timestampNanos, pose))
    }

    /** Forward a list of tracking planes (does not gate on AR frame). */
    public fun logPlanes(
        planes: Collection<Plane>,
        timestampNanos: Long,
    ) {
        if (!enabled) return
        for (p in planes) {
            if (p.trackingState == TrackingState.TRACKING) {
                enqueue(RerunWireFormat.plane(timestampNanos, p))
            }
        }
    }

    /** Forward a point cloud snapshot. */
    public fun logPointCloud(
        cloud: PointCloud,
        timestampNanos: Long,
    ) {
        if (!enabled) return
        enqueue(RerunWireFormat.pointCloud(timestampNanos, cloud))
    }

    /** Forward anchors. */
    public fun logAnchors(
        anchors: Collection<Anchor>,
        timestampNanos: Long,
    ) {
        if (!enabled) return
        for (a in anchors) {
            enqueue(RerunWireFormat.anchor(timestampNanos, a))
        }
    }

    /** Forward a single HitResult (e.g. on tap, to mark the hit point). */
    public fun logHitResult(
        hit: HitResult,
        timestampNanos: Long,
    ) {
        if (!enabled) return
        enqueue(RerunWireFormat.hitResult(timestampNanos, hit))
    }

    /** Forward the camera trail polyline. Caller is responsible for sampling. */
    public fun logCameraTrail(
        positions: FloatArray,
        timestampNanos: Long,
        entity: String = "world/camera/trail",
    ) {
        if (!enabled) return
        if (positions.isEmpty()) return
        enqueue(RerunWireFormat.cameraTrailJson(timestampNanos, positions, entity))
    }

    /** Forward a scalar sample. */
    public fun logScalar(
        value: Float,
        entity: String,
        timestampNanos: Long,
    ) {
        if (!enabled) return
        enqueue(RerunWireFormat.scalarJson(timestampNanos, value, entity))
    }

    /**
     * Ask the sidecar to flush its recording and mint a viewer URL.
     * Result is delivered to [callback] asynchronously — the control
     * line is written from a background coroutine and the ack is
     * dispatched by the reader coroutine (NOT inline in any [logFrame]
     * callback).
     *
     * On failure (not connected, wire write failed, connection closed
     * before the ack) the callback is fired with `success=false` and a
     * `reason` describing the cause.
     */
    public fun requestSaveAndShare(callback: (ShareResult) -> Unit) {
        if (writerJob?.isActive != true) {
            callback(ShareResult(success = false, reason = "bridge not connected — call connect() first"))
            return
        }
        // No request id correlation: the listener is stored in
        // [ackListeners] and fired by [readSidecarAcks] when the NDJSON
        // ack line lands, then removes itself.
        lateinit var listener: (ShareResult) -> Unit
        listener = { ack ->
            ackListeners.remove(listener)
            callback(ack)
        }
        ackListeners.add(listener)
        scope.launch {
            try {
                (writer ?: error("socket not open yet")).let {
                    it.write(RerunWireFormat.controlSaveNow())
                    it.flush()
                }
            } catch (e: Exception) {
                logWarning("control write failed: ${e.message}")
                ackListeners.remove(listener)
                callback(ShareResult(success = false, reason = "control write failed: ${e.message}"))
            }
        }
    }

    /**
     * Pending [requestSaveAndShare] callbacks. Each entry is a one-shot
     * listener fired by the reader coroutine when an ack arrives; it
     * then removes itself.
     */
    private val ackListeners = CopyOnWriteArrayList<(ShareResult) -> Unit>()

    /** Structured result of [requestSaveAndShare]. */
    public data class ShareResult(
        val success: Boolean,
        val path: String? = null,
        val viewerUrl: String? = null,
        val events: Int = 0,
        val reason: String? = null,
    )

    // ── internals ──────────────────────────────────────────────────────

    private fun shouldEmit(timestampNanos: Long): Boolean {
        if (minIntervalNanos <= 0L) return true
        if (timestampNanos - lastEmitNanos < minIntervalNanos) return false
        lastEmitNanos = timestampNanos
        return true
    }

    private fun enqueue(line: String) {
        // `trySend` fails only when the channel is closed → ignore.
        // A channel that drops its oldest line when full never blocks the caller.
        outbox.trySend(line)
    }

    private fun logWarning(msg: String) {
        // `Log` is Android-only; in JUnit we no-op.
        try {
            Log.w(tag, msg)
        } catch (e: RuntimeException) {
            // Unit-test environment — silent.
        }
    }

    private fun logVerbose(msg: String) {
        try {
            Log.v(tag, msg)
        } catch (e: RuntimeException) {
            // Unit-test environment.
        }
    }

    private fun closeQuietly() {
        try {
            writer?.close()
        } catch (e: Exception) {
        }
        try {
            socket?.close()
        } catch (e: Exception) {
        }
        writer = null
        socket = null
    }

    /**
     * Test seam — push a pre-built NDJSON line onto the outbox so unit
     * tests can verify the enqueue path without depending on the
     * private `outbox` field directly.
     */
    internal fun testOnlyEnqueue(line: String) {
        outbox.trySend(line)
    }

    public companion object {
        /** Default loopback host; override via the [RerunBridge] constructor. */
        public const val DEFAULT_HOST: String = "127.0.0.1"

        /** Default TCP port of the sidecar. */
        public const val DEFAULT_PORT: Int = 9876

        /** Default 10 Hz emission cap. */
        public const val DEFAULT_RATE_HZ: Int = 10
    }
}
