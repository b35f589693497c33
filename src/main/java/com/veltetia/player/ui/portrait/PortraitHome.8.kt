package com.veltetia.player.ui.portrait

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.veltetia.player.ui.theme.accentViolet
import com.veltetia.player.ui.theme.brandBlue
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.rowGlassBrush
import com.veltetia.player.ui.theme.rowSelectedGlowColor

/**
 * Stateless toggle: the caller owns isPlaying and flips it in onClick. Playing shows a glowing
 * gradient with a pause icon; paused shows glass, a ring and a play icon.
 */
@Composable
private fun BigPlayPauseButton(
    isPlaying: Boolean,
    onClick: () -> Unit,
) {
    // Both branches clip to CircleShape before background and clickable, so the fill and the click
    // ripple stay circular.
    Box(
        modifier = Modifier
            .size(76.dp)
            .then(
                if (isPlaying) Modifier
                    .shadow(18.dp, CircleShape, clip = true,
                        ambientColor = rowSelectedGlowColor, spotColor = rowSelectedGlowColor)
                    .background(Brush.horizontalGradient(listOf(brandBlue, accentViolet)))
                else Modifier
                    .clip(CircleShape)
                    .background(rowGlassBrush)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Outline ring shown only while paused
        if (!isPlaying) {
            // Drawn before the Icon so the icon sits on top of the ring.
            Canvas(Modifier.fillMaxSize()) {
                // The radius is inset by 1.5 px from the edge, so on a 152 px canvas it is 74.5
                // px.
                drawCircle(
                    color = glowBlue,
                    radius = size.minDimension / 2f - 1.5f,
                    style = Stroke(width = 2f.dp.toPx()),
                )
            }
        }
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying) "正在播放 · 点击暂停" else "已暂停 · 点击播放",
            tint = if (isPlaying) Color.White else glowBlue,
            modifier = Modifier.size(if (isPlaying) 42.dp else 44.dp),
        )
    }
}
