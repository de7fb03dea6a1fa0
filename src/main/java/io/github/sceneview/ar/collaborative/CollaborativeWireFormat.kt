/*
 * Defines the four collaborative-session messages and turns them into and out of one-line JSON.
 * encode writes the "peer" field, a "t" kind and each kind's own fields. parse reads them back. It
 * returns null rather than throwing for malformed JSON, missing fields or an unknown kind, so a
 * caller can drop bad input.
 */
package io.github.sceneview.ar.collaborative

import com.google.ar.core.Pose
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A collaborative-session message, as claimed by [peerId]. */
internal sealed class CollaborativeMessage {
    abstract val peerId: String

    data class Join(override val peerId: String) : CollaborativeMessage()

    data class Leave(override val peerId: String) : CollaborativeMessage()

    data class ShareAnchor(override val peerId: String, val cloudAnchorId: String) : CollaborativeMessage()

    /** A node's pose relative to the shared cloud anchor. */
    data class NodePose(
        override val peerId: String,
        val nodeId: String,
        val pose: Pose,
    ) : CollaborativeMessage()
}

/**
 * One JSON object per message, e.g. `{"t":"join","peer":"a"}`, `{"t":"anchor","peer":"a","cloudAnchorId":"…"}`,
 * `{"t":"pose","peer":"a","node":"n1","translation":[x,y,z],"rotation":[qx,qy,qz,qw]}`, `{"t":"leave","peer":"a"}`.
 */
internal object CollaborativeWireFormat {

    fun encode(message: CollaborativeMessage): String {
        val json = JSONObject().put("peer", message.peerId)
        when (message) {
            is CollaborativeMessage.Join -> json.put("t", "join")
            is CollaborativeMessage.Leave -> json.put("t", "leave")
            is CollaborativeMessage.ShareAnchor -> json.put("t", "anchor").put("cloudAnchorId", message.cloudAnchorId)
            is CollaborativeMessage.NodePose -> json.put("t", "pose").put("node", message.nodeId)
                .put("translation", JSONArray(message.pose.translation.toList()))
                .put("rotation", JSONArray(message.pose.rotationQuaternion.toList()))
        }
        // toString gives compact JSON with any newlines inside strings escaped, so one message
        // fits one line.
        return json.toString()
    }

    /** The message in [line], or null when it is malformed or of an unknown kind. */
    fun parse(line: String): CollaborativeMessage? =
        try {
            val json = JSONObject(line)
            val peerId = json.getString("peer")
            // The kind decides which fields are required. For "pose", translation needs three
            // numbers and rotation four, read as x, y, z and qx, qy, qz, qw; extra array elements
            // are ignored.
            when (json.getString("t")) {
                "join" -> CollaborativeMessage.Join(peerId)
                "leave" -> CollaborativeMessage.Leave(peerId)
                "anchor" -> CollaborativeMessage.ShareAnchor(peerId, json.getString("cloudAnchorId"))
                "pose" -> CollaborativeMessage.NodePose(
                    peerId,
                    json.getString("node"),
                    Pose(json.getJSONArray("translation").floats(3), json.getJSONArray("rotation").floats(4)),
                )
                else -> null
            }
        } catch (e: JSONException) {
            null
        }

    /**
     * Reads the first count elements as floats. A shorter array or a non-numeric element throws
     * JSONException, which parse turns into null.
     */
    private fun JSONArray.floats(count: Int): FloatArray = FloatArray(count) { getDouble(it).toFloat() }
}
