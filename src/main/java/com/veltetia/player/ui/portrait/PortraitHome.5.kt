package com.veltetia.player.ui.portrait

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.ui.theme.DangerColor
import com.veltetia.player.ui.theme.GlowBlue
import com.veltetia.player.ui.theme.PrimaryGradientBrush
import com.veltetia.player.ui.theme.RowGlassBrush
import com.veltetia.player.ui.theme.RowHoverBorderColor
import com.veltetia.player.ui.theme.RowHoverGlowColor
import com.veltetia.player.ui.theme.RowSelectedBorderColor
import com.veltetia.player.ui.theme.RowSelectedGlowColor
import com.veltetia.player.ui.theme.TextSecondary
import com.veltetia.player.ui.theme.listRowSurface
import com.veltetia.player.ui.theme.parsePlaylistBg
import com.veltetia.player.ui.theme.textColor

/**
 * Deterministic Fisher–Yates shuffle: the same seed and input always give the same order. Empty
 * and one-element lists come back as an unchanged copy because the loop never runs.
 */
private fun List<Video>.shuffledVideos(seed: Int): List<Video> {
    val list = toMutableList()
    var s = seed
    for (i in list.lastIndex downTo 1) {
        // Int arithmetic wraps on overflow, which this linear congruential step relies on instead
        // of failing.
        s = s * 1103515245 + 12345
        // Dropping the low 8 bits and masking to 28 bits keeps the value non-negative, so rem
        // gives j in 0..i. For i = 4, a masked value of 1234 gives j = 1234 rem 5 = 4.
        val j = ((s ushr 8) and 0x0FFFFFFF).rem(i + 1)
        val t = list[i]; list[i] = list[j]; list[j] = t
    }
    return list
}

private val PaletteRed = Color(0xFFC62828)
private val PaletteGold = Color(0xFFB8860B)
private val PaletteGreen = Color(0xFF2E9E4F)
private const val MaxAppBgUris = 10
private const val VideoPreviewHeightDp = 203
// Favorite% thresholds for the "fading" badge.
private const val FadeMildPct = 5f        // red "偏好淡去" → "不喜欢" (only ever shown in playlists)
private const val FadeGoldPct = 30f       // gold starts
private const val FadeGreenPct = 60f      // green starts
private const val FadeFullPct = 100f      // gold fills the whole dot at -100 (offset ±100)

@Composable
private fun PlaylistChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    dashed: Boolean = false,
    isDragging: Boolean = false,
    isDropTarget: Boolean = false,
    bgStyleJson: String? = null,
    problemCount: Int = 0,
    onDragStart: (() -> Unit)? = null,
    onDrag: ((Float) -> Unit)? = null,
    onDragEnd: (() -> Unit)? = null,
) {
    // 50 means 50 percent of the height, so the ends are fully round.
    val shape = RoundedCornerShape(50)
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // Parsed only when the JSON string changes. A null result means no custom background.
    val bg = remember(bgStyleJson) { parsePlaylistBg(bgStyleJson) }
    val border by animateColorAsState(
        targetValue = if (hovered) RowHoverBorderColor else GlowBlue.copy(alpha = 0.45f),
        animationSpec = tween(240), label = "chip-border",
    )
    val dashBorder by animateColorAsState(
        targetValue = if (hovered) GlowBlue else GlowBlue.copy(alpha = 0.70f),
        animationSpec = tween(240), label = "chip-dash",
    )
    Row(
        modifier = Modifier
            .height(34.dp)
            .then(
                when {
                    bg != null -> {
                        val layered = Brush.horizontalGradient(listOf(
                            bg.color.copy(alpha = bg.opacity),
                            (bg.color2 ?: bg.color).copy(alpha = bg.opacity),
                        ))
                        Modifier.background(layered, shape).border(1.dp, RowSelectedBorderColor, shape)
                    }
                    selected -> Modifier
                        .shadow(12.dp, shape, clip = true, ambientColor = RowSelectedGlowColor, spotColor = RowSelectedGlowColor)
                        .background(PrimaryGradientBrush, shape)
                    isDropTarget -> Modifier
                        .shadow(10.dp, shape, clip = true, ambientColor = RowHoverGlowColor, spotColor = RowHoverGlowColor)
                        .background(RowGlassBrush, shape)
                        .border(1.dp, RowHoverBorderColor, shape)
                    dashed -> if (hovered) {
                        Modifier
                            .shadow(10.dp, shape, clip = true, ambientColor = RowHoverGlowColor, spotColor = RowHoverGlowColor)
                            .background(RowGlassBrush, shape)
                            .border(1.dp, GlowBlue, shape)
                    } else {
                        // When not hovered, the dashed chip has no fill, only the outline.
                        Modifier.dashedBorder(dashBorder)
                    }
                    else -> Modifier.listRowSurface(shape = shape, borderColor = border)
                },
            )
            .hoverable(interactionSource = src)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .graphicsLayer { alpha = if (isDragging) 0.72f else 1f }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (dashed) {
            Icon(Icons.Filled.Add, contentDescription = "新建播放列表", modifier = Modifier.size(17.dp), tint = GlowBlue)
            Spacer(Modifier.width(2.dp))
        }
        Text(
            text = text,
            color = when {
                // Text colour follows the same precedence as the background, so custom backgrounds
                // get a matching readable colour.
                bg != null -> textColor(bg)
                selected -> Color.White
                else -> TextSecondary
            },
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Problem count badge
        if (problemCount > 0) {
            Spacer(Modifier.width(5.dp))
            Text(
                "!$problemCount",
                color = Color.White,
                fontSize = 9.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(DangerColor.copy(alpha = 0.85f))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
        }
        // The drag handle appears only when all three callbacks are supplied.
        if (onDragStart != null && onDrag != null && onDragEnd != null) {
            Spacer(Modifier.width(4.dp))
            // Keyed on the callbacks so the same handler instance is reused across recompositions
            // until one of them changes.
            val onDragHandlePointer: PointerInputEventHandler =
                remember(onDragStart, onDrag, onDragEnd) {
                    {
                        detectDragGestures(
                            onDragStart = { onDragStart() },
                            onDragEnd = { onDragEnd() },
                            onDragCancel = { onDragEnd() },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                onDrag(dragAmount.x)
                            },
                        )
                    }
                }
            Box(
                Modifier
                    .size(24.dp)
                    .pointerInput(Unit, onDragHandlePointer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.DragHandle,
                    contentDescription = "拖动列表排序",
                    modifier = Modifier.size(16.dp),
                    tint = if (selected) Color.White else TextSecondary,
                )
            }
        }
    }
}

// Draws a dashed pill-shaped outline over the content.
private fun Modifier.dashedBorder(color: Color): Modifier = drawWithContent {
    drawContent()
    // Dash lengths (12 on, 10 off) are raw pixels, so they don't scale with density, unlike the
    // stroke width.
    val stroke = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f), 0f))
    // A radius of half the height matches the pill shape. The stroke is centred on the bounds, so
    // half its width falls outside.
    drawRoundRect(color, cornerRadius = CornerRadius(size.height / 2f, size.height / 2f), style = stroke)
}
