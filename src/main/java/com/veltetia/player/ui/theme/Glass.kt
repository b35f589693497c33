/*
 * Defines the glass look shared by panels, list rows and buttons: a set of colors, brushes built
 * from them, and Modifier helpers that stack a clipped shadow, a vertical gradient fill, a thin
 * top highlight line and a border. One private drawing routine, drawTopHighlight, supplies that
 * highlight line for glassSurface, listRowSurface, topHighlight and StarSecondaryButton. The two
 * button composables track hover and press through a remembered MutableInteractionSource that is
 * also passed to clickable. They animate glow and border colors over 240 ms, and the primary
 * button also shrinks slightly while pressed. StarLoading draws three dots travelling around a
 * ring, driven by an infinite 0-to-1 phase.
 */
package com.veltetia.player.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** 通用玻璃表面（面板/卡片），由 [glassSurface] 统一加。 */
val GlassFillTop: Color = Color(0x70222E5C)
/**
 * Bottom stop of GlassFillBrush and the default fillBot of glassSurface, which builds its own
 * gradient from fillTop and fillBot instead of reading GlassFillBrush.
 */
val GlassFillBot: Color = Color(0x94090D1E)
/**
 * RowGlassTop and RowGlassBot feed RowGlassBrush, the fill of listRowSurface and
 * StarSecondaryButton.
 */
val RowGlassTop: Color = Color(0x4D222E5C)
val RowGlassBot: Color = Color(0x6E090D1E)
val GlassBorderColor: Color = Color(0x4D9AAEFF)
/**
 * Color of the one-stroke line drawn by drawTopHighlight.
 */
val GlassTopHighlightColor: Color = Color(0x2BFFFFFF)
val GlassBottomInnerColor: Color = Color(0x147896FF)
/**
 * Default ambient and spot shadow color for glassSurface.
 */
val GlassShadowColor: Color = Color(0x75180E46)
val ScrimColor: Color = Color(0x66060812)

/**
 * The getter builds a new Brush on every read rather than caching one.
 */
val GlassFillBrush: Brush
    get() = Brush.verticalGradient(listOf(GlassFillTop, GlassFillBot))

val RowGlassBrush: Brush
    get() = Brush.verticalGradient(listOf(RowGlassTop, RowGlassBot))

/** 列表行默认边框：比玻璃边框更淡，避免每行都像一块实体面板。 */
val ListRowBorderColor: Color = Color(0x2996AAFF)

/** 列表行 hover：描边与光晕颜色。 */
val RowHoverBorderColor: Color = Color(0xCC9ABAFF)
/**
 * Hover shadow color for both buttons, faded in from transparent by animateColorAsState.
 */
val RowHoverGlowColor: Color = Color(0x529BAEFF)

/** 选中行：渐变填充、描边与光晕颜色。 */
val RowSelectedFillA: Color = Color(0x5C3D6BF0)
val RowSelectedFillB: Color = Color(0x427A4BE8)
val RowSelectedBorderColor: Color = Color(0xE086ACFF)
val RowSelectedGlowColor: Color = Color(0x80648CFF)
val RowSelectedInnerGlow: Color = Color(0x3D6E9BFF)

/**
 * No start or end is given, so the gradient runs from the top-left to the bottom-right of the
 * drawn area.
 */
val RowSelectedBrush: Brush
    get() = Brush.linearGradient(
        listOf(RowSelectedFillA, RowSelectedFillB),
    )

/** 主行动/选中态的渐变填充（蓝→紫）。 */
val PrimaryGradientBrush: Brush
    get() = Brush.horizontalGradient(listOf(BrandBlue, AccentViolet))

/**
 * Vertical gradient from BrandBlue at the top to StarCyan at the bottom.
 */
val StarBarBrush: Brush
    get() = Brush.verticalGradient(listOf(BrandBlue, StarCyan))

/**
 * 把任意区域变成玻璃面：竖向细微亮度渐变填充 + 顶部高光 + 实线边框，可带阴影。
 * 供面板/卡片使用。
 */
fun Modifier.glassSurface(
    shape: Shape = RoundedCornerShape(16.dp),
    fillTop: Color = GlassFillTop,
    fillBot: Color = GlassFillBot,
    borderColor: Color = GlassBorderColor,
    borderWidth: Dp = 1.dp,
    elevation: Dp = 12.dp,
    shadowColor: Color = GlassShadowColor,
    topHighlight: Boolean = true,
): Modifier = this
    .shadow(
        elevation = elevation,
        shape = shape,
        clip = true,
        ambientColor = shadowColor,
        spotColor = shadowColor,
    )
    .background(Brush.verticalGradient(listOf(fillTop, fillBot)), shape)
    .then(if (topHighlight) Modifier.drawBehind { drawTopHighlight() } else Modifier)
    .border(borderWidth, borderColor, shape)

/**
 * 列表行 chrome。
 * 行本身保持轻薄边框，不把整列行堆成大面积重复面板。
 */
fun Modifier.listRowSurface(
    shape: Shape = RoundedCornerShape(12.dp),
    borderColor: Color = ListRowBorderColor,
): Modifier = this
    .shadow(
        elevation = 0.dp,
        shape = shape,
        clip = true,
    )
    .background(RowGlassBrush, shape)
    .drawBehind { drawTopHighlight() }
    .border(1.dp, borderColor, shape)

/**
 * Draws a 1dp horizontal line just inside the top edge. Its ends are inset from both sides so it
 * does not run into rounded corners.
 */
private fun DrawScope.drawTopHighlight() {
    val stroke = 1.dp.toPx()
    // The inset is capped at a quarter of the width so narrow shapes still get a line. Example: at
    // 1 px per dp and 20 px wide, inset is min(8, 5) = 5, so the line spans x 5..15.
    val inset = 8.dp.toPx().coerceAtMost(size.width / 4f)
    // The y coordinate is stroke/2, so the stroke's full thickness falls inside the top edge
    // instead of half of it being clipped.
    drawLine(
        color = GlassTopHighlightColor,
        start = Offset(inset, stroke / 2f),
        end = Offset(size.width - inset, stroke / 2f),
        strokeWidth = stroke,
    )
}

/** 顶部高光细线（内边）。 */
fun Modifier.topHighlight(): Modifier = this.drawBehind { drawTopHighlight() }

/** 主行动按钮：双色渐变填充（蓝→紫），白字，hover 光晕 + 按压缩放。 */
@Composable
fun StarPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(14.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // The same source is handed to clickable, so hovered and pressed reflect pointer events on
    // this Row. remember keeps it across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // When not hovered, or when disabled, the glow is transparent. The resting 6dp shadow is then
    // drawn with transparent ambient and spot colors.
    val glow by animateColorAsState(
        if (hovered && enabled) RowHoverGlowColor else Color.Transparent,
        tween(240), label = "primary-glow",
    )
    // Makes white the default content color for text and icons inside the button.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        // clickable passes indication = null, so no ripple is drawn. Press feedback comes only
        // from the scale, and hover feedback only from the shadow.
        Row(
            modifier = modifier
                .graphicsLayer {
                    // The press scale lives in graphicsLayer, so it shrinks the drawing, shadow
                    // included, without changing the measured layout size.
                    val s = if (pressed) 0.97f else 1f
                    scaleX = s; scaleY = s
                }
                .shadow(
                    elevation = if (hovered && enabled) 16.dp else 6.dp,
                    shape = shape,
                    clip = true,
                    ambientColor = glow,
                    spotColor = glow,
                )
                .background(PrimaryGradientBrush, shape)
                .then(if (!enabled) Modifier.alpha(0.45f) else Modifier)
                .clickable(interaction, indication = null, enabled = enabled, onClick = onClick)
                .padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
    }
}

/** 次级按钮：轻玻璃底、hover 高光描边（工具栏等次要操作）。 */
@Composable
fun StarSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(14.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // Only hover is collected here, so this button has no press scaling.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The border animates between RowHoverBorderColor on hover and GlowBlue at 0.55 alpha
    // otherwise.
    val stroke by animateColorAsState(
        if (hovered && enabled) RowHoverBorderColor else GlowBlue.copy(alpha = 0.55f),
        tween(240), label = "secondary-border",
    )
    // The glow stays transparent unless the button is hovered and enabled.
    val glow by animateColorAsState(
        if (hovered && enabled) RowHoverGlowColor else Color.Transparent,
        tween(240), label = "secondary-glow",
    )
    // Elevation is 0dp at rest, so a shadow appears only while hovered, at 14dp.
    Row(
        modifier = modifier
            .shadow(
                elevation = if (hovered && enabled) 14.dp else 0.dp,
                shape = shape,
                clip = true,
                ambientColor = glow,
                spotColor = glow,
            )
            .background(RowGlassBrush, shape)
            .drawBehind { drawTopHighlight() }
            .border(1.dp, stroke, shape)
            .then(if (!enabled) Modifier.alpha(0.45f) else Modifier)
            .clickable(interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** 加载指示：三颗粒子沿环循环流动。 */
@Composable
fun StarLoading(
    modifier: Modifier = Modifier,
    color: Color = StarCyan,
) {
    // Owns the looping animation that drives phase for as long as this composable stays in
    // composition.
    val transition = rememberInfiniteTransition(label = "star-loading")
    // Phase rises linearly from 0 to 1 over 1400 ms, then jumps back to 0 because of
    // RepeatMode.Restart.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "star-loading-t",
    )
    // size(30.dp) comes after the caller's modifier, so it sets the canvas to 30dp.
    Canvas(modifier.size(30.dp)) {
        // Both values scale with the shorter side. At 30dp the ring radius is 9dp and each dot's
        // radius is 3.3dp.
        val radius = minOf(size.width, size.height) * 0.3f
        val dot = minOf(size.width, size.height) * 0.11f
        val cx = center.x
        val cy = center.y
        for (i in 0 until 3) {
            // Each dot trails the previous one by a third of a cycle, and % 1f wraps the sum back
            // into [0, 1). Example: phase 0.8 with i = 2 gives 1.467, which becomes 0.467.
            val p = (phase + i / 3f) % 1f
            // sin(p·π) is 0 at p = 0 and 1 at p = 0.5, so a dot fades from 0.25 up to full alpha
            // and back once per lap.
            val alpha = 0.25f + 0.75f * abs(sin(p * Math.PI.toFloat()))
            // Screen y grows downward, so a rising angle moves the dot clockwise. At p = 0.25 the
            // angle is π/2 and the dot sits directly below the center.
            val angle = p * 2f * Math.PI.toFloat()
            val x = cx + radius * cos(angle)
            val y = cy + radius * sin(angle)
            // Every dot shares one color and size; only its position and alpha differ.
            drawCircle(color = color, radius = dot, center = Offset(x, y), alpha = alpha)
        }
    }
}
