/*
 * Exercises RerunBridge against a RerunSidecarStub on a free port, writing into a temporary
 * folder. The tests check that a pose and a scalar arrive as JSON lines, and that save-and-share
 * returns the stub's acknowledgement with the written file. They also check that lines logged
 * before connecting are all sent and that save-and-share without a connection fails.
 * RerunWireFormat is then checked directly for valid JSON output and strict acknowledgement
 * parsing. Connecting and sending happen asynchronously, so the tests poll with await.
 */
package io.github.sceneview.ar.rerun

import com.google.ar.core.Pose
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.rerun.RerunSidecarStub

@RunWith(RobolectricTestRunner::class)
class RerunBridgeTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun loggedLinesReachTheSidecarAndSaveAndShareReturnsItsAck() {
        // Port 0 lets the stub pick a free port; use closes the stub even when an assertion fails.
        RerunSidecarStub(0, tmp.root).start().use { sidecar ->
            val bridge = RerunBridge(port = sidecar.port)
            try {
                bridge.connect()
                // connect returns before the link is up, so the test waits for isConnected.
                await { bridge.isConnected }
                bridge.logCameraPose(Pose(floatArrayOf(1f, 2f, 3f), floatArrayOf(0f, 0f, 0f, 1f)), 7L)
                // eventsSent counts lines actually written; waiting after each log keeps the two
                // lines in a known order in the file.
                await { bridge.eventsSent == 1L }
                bridge.logScalar(0.5f, "metrics/fps", 8L)
                await { bridge.eventsSent == 2L }

                val ack = CompletableFuture<RerunBridge.ShareResult>()
                bridge.requestSaveAndShare { ack.complete(it) }
                // The acknowledgement may arrive on another thread, so it is passed through a
                // future with a 5-second limit.
                val result = ack.get(5, TimeUnit.SECONDS)

                assertTrue(result.success)
                assertEquals(2, result.events)
                val file = File(result.path!!)
                // The viewer URL is the file URI of the saved recording.
                assertEquals(file.toPath().toUri().toString(), result.viewerUrl)
                // The saved file holds exactly the two logged lines, in the order they were
                // logged.
                val (pose, scalar) = file.readLines().map(::JSONObject)
                assertEquals("camera_pose", pose.getString("t"))
                assertEquals(7L, pose.getLong("ts"))
                assertEquals(3.0, pose.getJSONArray("translation").getDouble(2), 0.0)
                assertEquals(1.0, pose.getJSONArray("rotation").getDouble(3), 0.0)
                assertEquals("metrics/fps", scalar.getString("entity"))
                assertEquals(0.5, scalar.getDouble("value"), 0.0)
            } finally {
                bridge.close()
            }
        }
    }

    @Test
    fun linesLoggedTogetherAreAllSent() {
        RerunSidecarStub(0, tmp.root).start().use { sidecar ->
            val bridge = RerunBridge(port = sidecar.port)
            try {
                // Logged before the writer drains anything, as logFrame logs a frame's lines.
                bridge.logScalar(1f, "metrics/a", 1L)
                bridge.logScalar(2f, "metrics/b", 1L)
                bridge.logScalar(3f, "metrics/c", 1L)
                // Connecting after the three lines are queued checks that none of them is lost.
                bridge.connect()
                await { bridge.eventsSent == 3L }
            } finally {
                bridge.close()
            }
        }
    }

    @Test
    fun saveAndShareWithoutAConnectionFails() {
        var result: RerunBridge.ShareResult? = null
        // The failure callback has run by the time close returns, because result is read straight
        // afterwards.
        RerunBridge().apply { requestSaveAndShare { result = it } }.close()
        assertFalse(result!!.success)
    }

    @Test
    fun linesStayValidJsonForNonFiniteNumbersAndQuotedEntities() {
        // A NaN position and an entity containing a quote and a backslash must still give a
        // parseable line.
        val line = RerunWireFormat.cameraTrailJson(1L, floatArrayOf(Float.NaN, 2f), "a\"b\\c")
        val json = JSONObject(line)
        assertTrue(line.endsWith("}\n"))
        // The NaN is written as JSON null.
        assertTrue(json.getJSONArray("positions").isNull(0))
        assertEquals("a\"b\\c", json.getString("entity"))
    }

    @Test
    fun parseControlAckTakesOnlyWellFormedAcks() {
        assertNull(RerunWireFormat.parseControlAck("not json"))
        // Truncated JSON, an acknowledgement without success, and a line of another type are all
        // rejected with null.
        assertNull(RerunWireFormat.parseControlAck("{\"t\":\"control_ack\",\"success\":tr"))
        assertNull(RerunWireFormat.parseControlAck("{\"t\":\"control_ack\",\"path\":\"/p\"}"))
        assertNull(RerunWireFormat.parseControlAck(RerunWireFormat.scalarJson(1L, 2f, "x")))
        // Fields missing from a valid acknowledgement come out as nulls and a zero event count.
        assertEquals(
            RerunWireFormat.ControlAck(false, null, null, 0, "disk full"),
            RerunWireFormat.parseControlAck("{\"t\":\"control_ack\",\"success\":false,\"reason\":\"disk full\"}"),
        )
    }

    /**
     * Polls every 10 ms and fails with "timed out" after 5 seconds.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }
}
