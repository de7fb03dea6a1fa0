package io.github.sceneview.ar.collaborative

import android.util.Log
import com.google.ar.core.Pose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A node shared in the session: its pose relative to the shared cloud anchor and the peer that last posed it. */
public data class SharedNode(
    val nodeId: String,
    val peerId: String,
    val pose: Pose,
)

/**
 * This peer's side of a collaborative AR session over [transport].
 *
 * Listens to the transport's inbound messages from construction until [close], and publishes who
 * has joined, the shared nodes and the shared cloud anchor id. This peer's own messages ([join],
 * [leave], [shareCloudAnchor], [updateNodePose]) go to the other peers and count here as well.
 * While joined, a peer new to this one is greeted with this peer's join, and with the cloud anchor
 * if this peer shared it.
 */
public class CollaborativeSession(private val transport: CollaborativeTransport) : AutoCloseable {

    internal val state = CollaborativeState()

    private val _participants = MutableStateFlow<Set<String>>(emptySet())

    /** Ids of the peers that have joined, this one included once it has. */
    public val participants: StateFlow<Set<String>> = _participants.asStateFlow()

    private val _nodes = MutableStateFlow<Map<String, SharedNode>>(emptyMap())

    /** The shared nodes by id. */
    public val nodes: StateFlow<Map<String, SharedNode>> = _nodes.asStateFlow()

    private val sharedCloudAnchorIdFlow = MutableStateFlow<String?>(null)

    /** The cloud anchor the peers share, once one has been shared. */
    public val sharedCloudAnchorId: StateFlow<String?> = sharedCloudAnchorIdFlow.asStateFlow()

    internal var _sharedCloudAnchorId: String? by sharedCloudAnchorIdFlow::value

    @Volatile private var joined = false

    private val subscription: AutoCloseable =
        transport.incoming { fromPeerId, message ->
            val known = participants.value
            handleTransportMessage(message, fromPeerId)
            if (joined && fromPeerId !in known && fromPeerId in participants.value) announce()
        }

    public fun join() {
        joined = true
        announce()
    }

    public fun leave() {
        joined = false
        send(CollaborativeMessage.Leave(transport.localPeerId))
    }

    public fun shareCloudAnchor(cloudAnchorId: String) {
        send(CollaborativeMessage.ShareAnchor(transport.localPeerId, cloudAnchorId))
    }

    /** Share node [nodeId]'s [pose] relative to the shared cloud anchor. */
    public fun updateNodePose(nodeId: String, pose: Pose) {
        send(CollaborativeMessage.NodePose(transport.localPeerId, nodeId, pose))
    }

    /** Stops listening to the transport; the transport stays the caller's. */
    override fun close() {
        subscription.close()
    }

    internal fun publishParticipants() {
        _participants.value = synchronized(state) { state.participants.toSet() }
    }

    internal fun publishNodes() {
        _nodes.value = synchronized(state) { state.nodes.toMap() }
    }

    internal fun logVerbose(message: String) {
        Log.v(TAG, message)
    }

    internal fun logWarning(message: String) {
        Log.w(TAG, message)
    }

    private fun announce() {
        send(CollaborativeMessage.Join(transport.localPeerId))
        state.sharedAnchor?.takeIf { it.peerId == transport.localPeerId }?.let { send(it) }
    }

    private fun send(message: CollaborativeMessage) {
        val bytes = CollaborativeWireFormat.encode(message).toByteArray(Charsets.UTF_8)
        handleTransportMessage(bytes, transport.localPeerId)
        transport.send(bytes)
    }

    private companion object {
        const val TAG = "CollaborativeSession"
    }
}

/** What the messages so far add up to. */
internal class CollaborativeState {
    val participants = linkedSetOf<String>()
    val nodes = linkedMapOf<String, SharedNode>()
    var sharedAnchor: CollaborativeMessage.ShareAnchor? = null
        private set

    /** Folds [message] in; true when it changed anything. */
    @Synchronized
    fun apply(message: CollaborativeMessage): Boolean =
        when (message) {
            is CollaborativeMessage.Join -> participants.add(message.peerId)
            is CollaborativeMessage.Leave -> participants.remove(message.peerId)
            is CollaborativeMessage.ShareAnchor -> (sharedAnchor != message).also { sharedAnchor = message }
            is CollaborativeMessage.NodePose -> {
                nodes[message.nodeId] = SharedNode(message.nodeId, message.peerId, message.pose)
                true
            }
        }
}
