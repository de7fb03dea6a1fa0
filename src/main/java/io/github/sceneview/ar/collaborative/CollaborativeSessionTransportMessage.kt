package io.github.sceneview.ar.collaborative

/**
 * Handle one inbound transport message (a UTF-8 line in [bytes]).
 *
 * Lines that fail to parse are dropped (logged at verbose level).
 *
 * A message whose claimed peer id differs from the transport-reported [peerId]
 * is dropped as spoofed.
 */
internal fun CollaborativeSession.handleTransportMessage(bytes: ByteArray, peerId: String) {
    val message = CollaborativeWireFormat.parse(bytes.toString(Charsets.UTF_8))
    if (message == null) {
        logVerbose("dropped unparseable line from $peerId")
        return
    }
    if (message.peerId != peerId) {
        logWarning(
            "dropped spoofed message: transport peer '$peerId' claimed to be " +
                "'${message.peerId}'"
        )
        return
    }

    if (state.apply(message)) {
        publishParticipants()
        publishNodes()
        state.sharedAnchor?.let { _sharedCloudAnchorId = it.cloudAnchorId }
    }
}
