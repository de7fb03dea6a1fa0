/*
 * Runs CollaborativeSession instances over an in-memory Room transport that delivers each send
 * synchronously, so state can be asserted right after each call. The tests cover joining, sharing
 * a cloud anchor, syncing a node pose and leaving. They also check that a late joiner receives the
 * existing peers and anchor, and that incoming lines are dropped when malformed, of an unknown
 * type, or naming a peer other than their sender.
 */
package io.github.sceneview.ar.collaborative

import com.google.ar.core.Pose
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollaborativeSessionTest {
    /** An in-memory room: a peer's send reaches every other peer's handlers at once. */
    private class Room {
        /**
         * Handlers are keyed by peer id. A session registers when it is constructed, since the
         * spoofing test delivers to "a" without it ever joining.
         */
        val handlers = mutableMapOf<String, MutableList<(String, ByteArray) -> Unit>>()

        /**
         * Copies the handler list before calling it, so a handler that unregisters during delivery
         * does not disturb the iteration; getValue throws for a peer with no registered handlers.
         */
        fun deliver(to: String, from: String, line: String) =
            handlers.getValue(to).toList().forEach { it(from, line.toByteArray()) }

        fun session(id: String) = CollaborativeSession(object : CollaborativeTransport {
            override val localPeerId = id
            override val peers = MutableStateFlow(emptySet<String>())
            override fun send(message: ByteArray) =
                handlers.keys.filter { it != id }.forEach { to -> deliver(to, id, message.toString(Charsets.UTF_8)) }
            override fun incoming(handler: (String, ByteArray) -> Unit): AutoCloseable {
                handlers.getOrPut(id) { mutableListOf() } += handler
                // Closing the returned handle removes just this handler from the peer's list.
                return AutoCloseable { handlers.getValue(id) -= handler }
            }
            override fun close() {}
        })
    }

    @Test
    fun peersShareJoinsTheCloudAnchorANodePoseAndLeaves() {
        val room = Room()
        val a = room.session("a")
        val b = room.session("b")
        a.join()
        b.join()
        // Both sessions existed before either joined, so each join reached the other peer.
        assertEquals(setOf("a", "b"), a.participants.value)
        assertEquals(setOf("a", "b"), b.participants.value)

        a.shareCloudAnchor("cloud-1")
        assertEquals("cloud-1", b.sharedCloudAnchorId.value)

        // The quaternion (0, 0.6, 0, 0.8) has unit length.
        b.updateNodePose("chair", Pose(floatArrayOf(1f, 2f, 3f), floatArrayOf(0f, 0.6f, 0f, 0.8f)))
        val chair = a.nodes.value.getValue("chair")
        assertEquals("b", chair.peerId)
        assertArrayEquals(floatArrayOf(1f, 2f, 3f), chair.pose.translation, 0f)
        assertArrayEquals(floatArrayOf(0f, 0.6f, 0f, 0.8f), chair.pose.rotationQuaternion, 1e-6f)

        a.leave()
        assertEquals(setOf("b"), b.participants.value)
    }

    @Test
    fun aLateJoinerIsGreetedWithThePeersAndTheirAnchor() {
        val room = Room()
        val a = room.session("a")
        a.join()
        // The anchor is shared before b exists, so b can learn it only from a's reply when b
        // joins.
        a.shareCloudAnchor("cloud-1")
        val b = room.session("b")
        b.join()
        assertEquals(setOf("a", "b"), b.participants.value)
        assertEquals("cloud-1", b.sharedCloudAnchorId.value)
    }

    @Test
    fun spoofedAndMalformedLinesAreDropped() {
        val room = Room()
        val a = room.session("a")
        // The line comes from b but claims to be from c, so it is dropped as spoofed.
        room.deliver("a", from = "b", line = """{"t":"anchor","peer":"c","cloudAnchorId":"evil"}""")
        room.deliver("a", from = "b", line = "not json")
        // A join without a peer field is dropped, as are the unknown type "wave" below and a pose
        // whose translation has only two numbers.
        room.deliver("a", from = "b", line = """{"t":"join"}""")
        room.deliver("a", from = "b", line = """{"t":"wave","peer":"b"}""")
        room.deliver("a", from = "b", line = """{"t":"pose","peer":"b","node":"n","translation":[1,2],"rotation":[0,0,0,1]}""")
        assertNull(a.sharedCloudAnchorId.value)
        assertEquals(emptySet<String>(), a.participants.value)
        assertEquals(emptyMap<String, SharedNode>(), a.nodes.value)

        // The same sender with a matching peer field is accepted, showing the earlier drops came
        // from the lines' content.
        room.deliver("a", from = "b", line = """{"t":"join","peer":"b"}""")
        assertEquals(setOf("b"), a.participants.value)
    }
}
