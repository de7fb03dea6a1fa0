/*
 * Draws an endlessly looping animation of a phone outline that swings left and right above a
 * dashed arc. One infinite transition moves a progress value from 0 to 1 at a constant rate over
 * sweepDurationMs, then restarts. Each frame turns that progress into a sine. The sine drives both
 * the sideways shift and the tilt, so the two stay in phase. The canvas is a fixed 160 by 120 dp
 * and is exposed as one node with a single content description.
 */
package io.github.sceneview.ar

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun PlaneDiscoveryHandHint(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    sweepDurationMs: Int = 2600,
) {
    // Expose the whole animation as a single semantic node with a
    // localized description for TalkBack.
    val a11yDescription = stringResource(R.string.sceneview_plane_discovery_hand_animation)
    // Remembered across recompositions, so the sweep keeps its place rather than restarting on
    // each redraw.
    val transition = rememberInfiniteTransition(label = "planeDiscoveryHandHint")
    // Restart jumps from 1 back to 0 without a visible skip, because sin(2π) equals sin(0).
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = sweepDurationMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweepProgress",
    )

    Canvas(
        modifier = modifier
            .size(160.dp, 120.dp)
            .semantics { contentDescription = a11yDescription },
    ) {
        // Ranges from -1 to 1: progress 0.25 gives 1 (far right), 0.75 gives -1 (far left), and 0
        // or 0.5 gives the center.
        val sweep = sin(progress * 2f * PI.toFloat())
        // Tilt peaks at plus or minus 12 degrees at the ends of the swing.
        val tiltDegrees = sweep * 12f

        val strokeWidth = 2.5.dp.toPx()

        // Dashed arc tracing the path the phone sweeps along.
        val arcTop = size.height * 0.68f
        // The control point at 68% height bows the curve upward. Its midpoint sits at 0.25·0.86 +
        // 0.5·0.68 + 0.25·0.86 = 77% of the height.
        val arcPath = Path().apply {
            moveTo(size.width * 0.14f, size.height * 0.86f)
            quadraticBezierTo(size.width * 0.5f, arcTop, size.width * 0.86f, size.height * 0.86f)
        }
        drawPath(
            path = arcPath,
            color = color.copy(alpha = 0.45f),
            style = Stroke(
                width = strokeWidth * 0.8f,
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 6.dp.toPx())),
            ),
        )

        val phoneW = size.width * 0.24f
        // At the default width the phone is 38.4 by about 73 dp, centered at 50.4 dp down.
        val phoneH = phoneW * 1.9f
        val centerX = size.width / 2f
        val centerY = size.height * 0.42f

        // Shifts at most 20% of the width each way, which is 32 dp at the default size.
        translate(left = sweep * size.width * 0.2f, top = 0f) {
            // Applied inside the translation, so the phone tilts about its own center wherever it
            // has moved.
            rotate(degrees = tiltDegrees, pivot = Offset(centerX, centerY)) {
                val rect = Rect(
                    Offset(centerX - phoneW / 2f, centerY - phoneH / 2f),
                    Size(phoneW, phoneH),
                )
                val cornerRadius = 5.dp.toPx()
                drawRoundRect(
                    color = color,
                    topLeft = rect.topLeft,
                    size = rect.size,
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                    style = Stroke(width = strokeWidth),
                )
                // Recessed inner frame — evokes "screen glass" without
                // requiring fills that clash with light backgrounds.
                val inset = 4.dp.toPx()
                val innerFrameColor = color.copy(alpha = 0.5f)
                drawRoundRect(
                    color = innerFrameColor,
                    topLeft = rect.topLeft + Offset(inset, inset),
                    size = Size(rect.width - inset * 2f, rect.height - inset * 2f),
                    cornerRadius = CornerRadius(cornerRadius * 0.5f, cornerRadius * 0.5f),
                    style = Stroke(width = strokeWidth * 0.6f),
                )
                // Filled by default and centered on the phone, starting 0.12 phone-widths above
                // the outline's bottom edge. Its height is 0.5 phone-widths, so it extends 0.38
                // phone-widths below the outline.
                drawOval(
                    color = color,
                    topLeft = Offset(
                        centerX - phoneW * 0.18f,
                        rect.bottom - phoneW * 0.12f,
                    ),
                    size = Size(phoneW * 0.36f, phoneW * 0.5f),
                )
            }
        }
    }
}
