/*
 * Provides shared Compose building blocks for the receiver UI: a logo glyph drawn from paths, an
 * app icon and an animated beacon built on that glyph, plus cards, titles, status indicators and
 * two button styles. The glyph is defined in its own unit space and drawn only through drawGlyph,
 * which UcLogoGlyph and UcBeacon call from their Canvas blocks after fitting a centered square box
 * into the available size. Most components pick their colors and brushes from theme values based
 * on an active, enabled or highlighted flag. The only animated state is the infinite transition
 * held by UcBeacon.
 */
package com.telvovia.castreceiver.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucGlow
import com.telvovia.castreceiver.ui.theme.ucGlowBrush
import com.telvovia.castreceiver.ui.theme.ucHeading
import com.telvovia.castreceiver.ui.theme.ucInk
import com.telvovia.castreceiver.ui.theme.ucIrisBrush
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucMint
import com.telvovia.castreceiver.ui.theme.ucRaised
import com.telvovia.castreceiver.ui.theme.ucSurface
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextDim
import com.telvovia.castreceiver.ui.theme.ucTextMuted

/**
 * Stroke width and dot radius are in glyph units, so they scale with the box along with the paths.
 */
private const val STROKE = 4.6f
private const val DOT_R = 2.7f
/**
 * Glyph geometry lives between 8 and 56 on both axes (GLYPH_MIN plus GLYPH_SPAN); drawGlyph maps
 * that square onto the target box.
 */
private const val GLYPH_SPAN = 48f
private const val GLYPH_MIN = 8f
/**
 * The gradient's 12 to 52 range is in glyph units too, because the brush is applied inside
 * drawGlyph's scaled transform.
 */
private val GlyphGlow = Brush.verticalGradient(listOf(ucAmber, ucGlow), 12f, 52f)
private val FrameLight = SolidColor(ucText)
private val Dim = SolidColor(ucTextDim)

/**
 * Two open L-shaped strokes with 5-unit rounded corners: one runs from (13,30) up and right to
 * (34,15), the mirrored one from (51,34) down and left to (30,49).
 */
private fun framePath() = Path().apply {
    moveTo(13f, 30f); lineTo(13f, 20f)
    arcTo(Rect(13f, 15f, 23f, 25f), 180f, 90f, false)
    lineTo(34f, 15f)
    moveTo(51f, 34f); lineTo(51f, 44f)
    arcTo(Rect(41f, 39f, 51f, 49f), 0f, 90f, false)
    lineTo(30f, 49f)
}

/**
 * Two quarter arcs of radius 11; each moveTo lands exactly on its arc's start angle, so no
 * connecting line is drawn before the arc.
 */
private fun wavePath() = Path().apply {
    moveTo(13f, 38f)
    arcTo(Rect(2f, 38f, 24f, 60f), 270f, 90f, false)
    moveTo(51f, 26f)
    arcTo(Rect(40f, 4f, 62f, 26f), 90f, 90f, false)
}

/**
 * The frame and wave brushes are passed separately so callers can dim the whole glyph by passing
 * the same brush for both.
 */
private fun DrawScope.drawGlyph(
    topLeft: Offset,
    box: Float,
    frame: Brush,
    wave: Brush,
    dotAlpha: Float = 1f
) {
    // A glyph point p lands at (p - GLYPH_MIN) * s from topLeft; with a 24 px box, s = 0.5 and
    // (13,30) ends up at (2.5,11).
    val s = box / GLYPH_SPAN
    val originX = topLeft.x
    val originY = topLeft.y
    // This outer translate is applied by hand rather than through withTransform, so the finally
    // block must reverse it; otherwise anything drawn later in the same DrawScope would be
    // shifted.
    drawContext.transform.translate(originX, originY)
    try {
        // Glyph coordinates start at GLYPH_MIN and span GLYPH_SPAN units; map that onto the box.
        withTransform({
            scale(s, s, Offset.Zero)
            translate(left = -GLYPH_MIN, top = -GLYPH_MIN)
        }) {
            // The 4.6-unit stroke width is scaled by s, so a 24 px box gives a 2.3 px line.
            val style = Stroke(width = STROKE, cap = StrokeCap.Round)
            drawPath(framePath(), frame, style = style)
            drawPath(wavePath(), wave, style = style)
            // Only these two dots take dotAlpha, which lets UcBeacon pulse them while the paths
            // stay fully opaque.
            drawCircle(wave, DOT_R, Offset(13.8f, 48.2f), alpha = dotAlpha)
            drawCircle(wave, DOT_R, Offset(50.2f, 15.8f), alpha = dotAlpha)
        }
    } finally {
        drawContext.transform.translate(-originX, -originY)
    }
}

/**
 * Draws the glyph in the largest centered square of the canvas; on a 40x24 canvas the box is 24
 * and topLeft is (8,0).
 */
@Composable
fun UcLogoGlyph(
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    frame: Brush = FrameLight,
    wave: Brush = GlyphGlow
) {
    Canvas(modifier.size(size)) {
        // Inside Canvas, this.size is the draw area in pixels, which shadows the Dp parameter of
        // the same name.
        val box = this.size.minDimension
        drawGlyph(Offset((this.size.width - box) / 2f, (this.size.height - box) / 2f), box, frame, wave)
    }
}

/**
 * Corner radius is 27% of size and the glyph 66%, so the default 36 dp gives about 9.7 dp corners
 * and a 23.8 dp glyph; when inactive, both glyph brushes become Dim.
 */
@Composable
fun UcAppIcon(modifier: Modifier = Modifier, size: Dp = 36.dp, active: Boolean = true) {
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.27f))
            .background(
                if (active) ucIrisBrush
                else Brush.linearGradient(listOf(ucRaised, ucLine))
            ),
        contentAlignment = Alignment.Center
    ) {
        UcLogoGlyph(
            size = size * 0.66f,
            frame = if (active) FrameLight else Dim,
            wave = if (active) GlyphGlow else Dim
        )
    }
}

@Composable
fun UcBeacon(active: Boolean, modifier: Modifier = Modifier, size: Dp = 168.dp) {
    // Both animations run whether or not active is true; when inactive, their values are simply
    // not used.
    val inf = rememberInfiniteTransition(label = "beacon")
    // The wave value climbs linearly from 0 to 1 over 3200 ms and then restarts at 0, driving the
    // ring expansion.
    val wave by inf.animateFloat(
        0f, 1f, infiniteRepeatable(tween(3200, easing = LinearEasing)), label = "wave"
    )
    // The breathe value swings between 0.5 and 1, taking 1400 ms in each direction, and is used as
    // the dot alpha.
    val breathe by inf.animateFloat(
        0.5f, 1f,
        infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breathe"
    )
    Canvas(modifier.size(size)) {
        // Radius is half of the smaller side, so the beacon stays circular on a non-square canvas.
        val r = this.size.minDimension / 2f
        val c = center
        // Atmosphere
        drawCircle(
            Brush.radialGradient(
                listOf(
                    (if (active) ucGlow else ucLine).copy(alpha = if (active) 0.26f else 0.2f),
                    Color.Transparent
                ),
                center = c,
                radius = r
            ),
            radius = r, center = c
        )
        // Outward emission rings (active only)
        if (active) {
            // Three rings are offset by a third of a cycle each; at wave = 0.8, their phases p are
            // 0.8, 0.133 and 0.467. Each ring grows from 46% to 100% of r while its alpha fades
            // from 0.32 to 0, so at p = 0.8 the ring sits at 0.892r with alpha 0.064.
            repeat(3) { i ->
                val p = (wave + i / 3f) % 1f
                drawCircle(
                    ucAmber.copy(alpha = (1f - p) * 0.32f),
                    radius = r * (0.46f + p * 0.54f),
                    center = c,
                    style = Stroke(1.5.dp.toPx())
                )
            }
        }
        // Logo mark breathing at the center
        val box = r * 0.9f
        // The glyph box is 0.9r, which is 45% of the diameter, centered on c so it fits inside the
        // smallest ring.
        drawGlyph(
            Offset(c.x - box / 2f, c.y - box / 2f),
            box,
            if (active) FrameLight else Dim,
            if (active) GlyphGlow else Dim,
            dotAlpha = if (active) breathe else 1f
        )
    }
}

/**
 * fillMaxWidth is applied after the caller's modifier, so a card always takes the full width it is
 * offered; a highlighted card only changes its border color.
 */
@Composable
fun UcCard(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(20.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = ucSurface,
        border = BorderStroke(1.dp, if (highlighted) ucGlow.copy(alpha = 0.45f) else ucLine)
    ) {
        Column(
            Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            content = content
        )
    }
}

/**
 * The weighted column is measured after trailing, so trailing keeps its natural width at the right
 * edge and the title takes the rest.
 */
@Composable
fun UcSectionTitle(
    text: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(text, color = ucText, fontSize = 20.sp, style = ucHeading)
            if (subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = ucTextMuted, fontSize = 13.sp)
            }
        }
        trailing()
    }
}

/**
 * The padding is added after the caller's modifier, so it sits inside any size or background the
 * caller sets.
 */
@Composable
fun UcScreenTitle(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    Column(modifier.padding(top = 8.dp, bottom = 4.dp)) {
        Text(title, color = ucText, fontSize = 30.sp, style = ucHeading)
        if (subtitle != null) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = ucTextMuted, fontSize = 14.sp)
        }
    }
}

/**
 * The clip comes before the background, which keeps the fill circular.
 */
@Composable
fun UcStatusDot(active: Boolean, modifier: Modifier = Modifier, size: Dp = 8.dp) {
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(if (active) ucMint else ucTextDim)
    )
}

/**
 * Only the label text switches with active; the dot and the background tint both follow the same
 * flag.
 */
@Composable
fun UcStatusPill(
    active: Boolean,
    activeLabel: String,
    inactiveLabel: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier
            .clip(CircleShape)
            .background(if (active) ucMint.copy(alpha = 0.12f) else ucSurface)
            .border(1.dp, if (active) ucMint.copy(alpha = 0.35f) else ucLine, CircleShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UcStatusDot(active, size = 7.dp)
        Spacer(Modifier.width(7.dp))
        Text(
            if (active) activeLabel else inactiveLabel,
            color = if (active) ucMint else ucTextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The order of modifiers matters here. clip comes before background and clickable, so the ripple
 * stays inside the pill, and padding comes last, so the whole 52 dp pill reacts to touch.
 */
@Composable
fun UcGlowButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true
) {
    // The disabled state uses a two-stop gradient of a single color, so both branches give a Brush
    // for background.
    Row(
        modifier
            .height(52.dp)
            .clip(CircleShape)
            .background(
                if (enabled) ucGlowBrush
                else Brush.linearGradient(listOf(ucLine, ucLine))
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            // A null content description leaves the button's text as the only thing accessibility
            // services read.
            Icon(icon, null, Modifier.size(20.dp), tint = ucInk)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text,
            color = if (enabled) ucInk else ucTextMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * There is no enabled parameter, so this button is always clickable; its only fill is a 1 dp
 * outline.
 */
@Composable
fun UcQuietButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null
) {
    Row(
        modifier
            .height(48.dp)
            .clip(CircleShape)
            .border(1.dp, ucLine, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = ucText)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = ucText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * An active step gets the glow fill with ink text; an inactive one gets a flat raised fill with
 * amber text.
 */
@Composable
fun UcStepTitle(
    step: Int,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    active: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(
                    if (active) ucGlowBrush
                    else Brush.linearGradient(listOf(ucRaised, ucRaised))
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                step.toString(),
                color = if (active) ucInk else ucAmber,
                fontSize = 15.sp,
                style = ucHeading
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = ucText, fontSize = 20.sp, style = ucHeading)
            // Unlike UcSectionTitle, no spacer is placed above the subtitle.
            if (subtitle != null) Text(subtitle, color = ucTextMuted, fontSize = 13.sp)
        }
        trailing()
    }
}
