package io.github.sceneview.ar.collaborative

import kotlinx.coroutines.flow.StateFlow

/**
 * Physical layer of a collaborative session.
 *
 * Implementations move opaque messages between the peers of a room; they know
 * nothing about how those messages are interpreted.
 */
public interface CollaborativeTransport {

    /** Stable id for this endpoint, e.g. "android-pixel7". */
    public val localPeerId: String

    /** Ids of other peers currently reachable. */
    public val peers: StateFlow<Set<String>>

    /** Deliver [message] to every peer in the room. */
    public fun send(message: ByteArray)

    /** Register a handler for inbound messages. Close the result to unsubscribe. */
    public fun incoming(handler: (fromPeerId: String, message: ByteArray) -> Unit): AutoCloseable

    /** Leave the room and release resources. */
    public fun close()
}
