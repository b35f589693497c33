/*
 * Draws a pulsing drop target for reordering in the library: a tinted rounded box with a dashed
 * outline, a move icon and a text label. ReorderDropSlot makes one infinite transition, and its
 * pulse value drives both the fill alpha and the outline alpha, so the two brighten and fade
 * together. It then picks a column or row layout and passes the label text to SlotLabel. SlotLabel
 * adds the position line only when the position is positive.
 */
package com.veltetia.player.ui.library

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veltetia.player.ui.theme.GlowBlue
import com.veltetia.player.ui.theme.TextSecondary

/**
 * 可落下槽位：标出"放到这里"，带呼吸动画的虚线框。
 *
 * 两种排布：
 *  - 横排：箭头 + "放到这里"
 *  - 纵排（stacked）：箭头在上，标签在下
 * position > 0 时标签下方再显示 "第N位"。
 */
@Composable
fun ReorderDropSlot(
    position: Int,
    modifier: Modifier = Modifier,
    /** 箭头 + 标签上下排（标签内是 放到这里 + 第N位 两行，左对齐）。 */
    stacked: Boolean = false,
) {
    // The value rises from 0.45 to 1 over 650 ms and then reverses, so one full breath takes 1.3
    // s. The fill alpha, 0.10 + pulse × 0.10, therefore swings between 0.145 and 0.20.
    val pulse by rememberInfiniteTransition(label = "drop-slot").animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse),
        label = "drop-slot-pulse",
    )
    // This 12dp radius must stay equal to the radius used in drawBehind, or the fill corners and
    // the dashed corners will no longer line up.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .background(GlowBlue.copy(alpha = 0.10f + pulse * 0.10f), shape)
            // 虚线外框
            .drawBehind {
                // A stroke is centred on its path, so the rect is inset by half the stroke and
                // shrunk by the full stroke to keep the whole line inside the bounds. For example,
                // at density 2 the stroke is 3.2px and the inset is 1.6px.
                val stroke = 1.6.dp.toPx()
                val inset = stroke / 2f
                val radius = 12.dp.toPx()
                // The outline alpha, 0.55 + pulse × 0.45, ranges from about 0.75 to 1. The dashes
                // are 7dp on and 5dp off, and their phase is fixed at 0, so the dashes stay still
                // and only their brightness pulses.
                drawRoundRect(
                    color = GlowBlue.copy(alpha = 0.55f + pulse * 0.45f),
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - stroke, size.height - stroke),
                    cornerRadius = CornerRadius(radius),
                    style = Stroke(
                        width = stroke,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(7.dp.toPx(), 5.dp.toPx()),
                            0f,
                        ),
                    ),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The stacked layout uses a larger 26dp icon with a 6dp gap below it, while the row uses
        // an 18dp icon with an 8dp gap.
        if (stacked) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.OpenWith, contentDescription = null, Modifier.size(26.dp), tint = GlowBlue)
                Spacer(Modifier.height(6.dp))
                SlotLabel(position)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Default.OpenWith, contentDescription = null, Modifier.size(18.dp), tint = GlowBlue)
                Spacer(Modifier.width(8.dp))
                SlotLabel(position)
            }
        }
    }
}

@Composable
private fun SlotLabel(position: Int) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("放到这里", color = GlowBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // When the position is zero or negative, only the first line is shown. A position of 3
        // adds a smaller second line in the secondary colour that shows the number 3.
        if (position > 0) {
            Text("第 $position 位", color = TextSecondary, fontSize = 11.sp)
        }
    }
}
