package io.github.sceneview.ar.rerun

import com.google.ar.core.Anchor
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.PointCloud
import com.google.ar.core.Pose
import java.nio.FloatBuffer
import org.json.JSONException
import org.json.JSONObject

/**
 * NDJSON spoken between [RerunBridge] and its sidecar: one JSON object per line.
 *
 * Every log line carries `"t"` (its kind), `"ts"` (the frame timestamp in nanoseconds) and
 * `"entity"` (the Rerun entity path). Poses are `"translation":[x,y,z]` and
 * `"rotation":[qx,qy,qz,qw]`. A number that isn't finite is written as `null`.
 *
 * The save control line is `{"t":"control","op":"save_now"}`; the sidecar answers with
 * `{"t":"control_ack","op":"save_now","success":…,"path":…,"viewer_url":…,"events":…,"reason":…}`.
 */
public object RerunWireFormat {

    /** The sidecar's answer to [controlSaveNow]. */
    public data class ControlAck(
        val success: Boolean,
        val path: String?,
        val viewerUrl: String?,
        val events: Int,
        val reason: String?,
    )

    public fun cameraPose(timestampNanos: Long, pose: Pose): String =
        start("camera_pose", timestampNanos, "world/camera").pose(pose).end()

    /** A plane: its center pose, extents, type and boundary polygon (x,z pairs in the plane's frame). */
    public fun plane(timestampNanos: Long, plane: Plane): String =
        start("plane", timestampNanos, "world/planes/${plane.hashCode()}")
            .pose(plane.centerPose)
            .append(",\"type\":").append(JSONObject.quote(plane.type.name))
            .append(",\"extent\":").floats(floatArrayOf(plane.extentX, plane.extentZ))
            .append(",\"polygon\":").floats(plane.polygon.toFloatArray())
            .end()

    /** A point cloud: flat x,y,z positions and one confidence per point. */
    public fun pointCloud(timestampNanos: Long, cloud: PointCloud): String {
        val points = cloud.points.toFloatArray()
        val count = points.size / 4
        return start("point_cloud", timestampNanos, "world/points")
            .append(",\"positions\":")
            .floats(FloatArray(count * 3) { points[it / 3 * 4 + it % 3] })
            .append(",\"confidences\":")
            .floats(FloatArray(count) { points[it * 4 + 3] })
            .end()
    }

    public fun anchor(timestampNanos: Long, anchor: Anchor): String =
        start("anchor", timestampNanos, "world/anchors/${anchor.hashCode()}")
            .pose(anchor.pose)
            .append(",\"tracking\":").append(JSONObject.quote(anchor.trackingState.name))
            .end()

    public fun hitResult(timestampNanos: Long, hit: HitResult): String =
        start("hit_result", timestampNanos, "world/hits")
            .pose(hit.hitPose)
            .append(",\"distance\":").number(hit.distance)
            .end()

    /** A polyline of flat x,y,z [positions]. */
    public fun cameraTrailJson(timestampNanos: Long, positions: FloatArray, entity: String): String =
        start("camera_trail", timestampNanos, entity).append(",\"positions\":").floats(positions).end()

    public fun scalarJson(timestampNanos: Long, value: Float, entity: String): String =
        start("scalar", timestampNanos, entity).append(",\"value\":").number(value).end()

    public fun controlSaveNow(): String = "{\"t\":\"control\",\"op\":\"save_now\"}\n"

    /** The ack in [line], or null when the line is malformed or isn't a save ack. */
    public fun parseControlAck(line: String): ControlAck? =
        try {
            val json = JSONObject(line)
            if (json.optString("t") != "control_ack") {
                null
            } else {
                ControlAck(
                    success = json.getBoolean("success"),
                    path = json.stringOrNull("path"),
                    viewerUrl = json.stringOrNull("viewer_url"),
                    events = json.optInt("events"),
                    reason = json.stringOrNull("reason"),
                )
            }
        } catch (e: JSONException) {
            null
        }

    private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

    private fun start(type: String, timestampNanos: Long, entity: String): StringBuilder =
        StringBuilder("{\"t\":\"").append(type).append("\",\"ts\":").append(timestampNanos)
            .append(",\"entity\":").append(JSONObject.quote(entity))

    private fun StringBuilder.end(): String = append("}\n").toString()

    private fun StringBuilder.pose(pose: Pose): StringBuilder =
        append(",\"translation\":").floats(pose.translation)
            .append(",\"rotation\":").floats(pose.rotationQuaternion)

    private fun StringBuilder.floats(values: FloatArray): StringBuilder {
        append('[')
        values.forEachIndexed { i, v ->
            if (i > 0) append(',')
            number(v)
        }
        return append(']')
    }

    private fun StringBuilder.number(value: Float): StringBuilder =
        if (value.isFinite()) append(value) else append("null")

    private fun FloatBuffer.toFloatArray(): FloatArray = FloatArray(remaining()).also { duplicate().get(it) }
}
