package com.veltetia.player.ui.portrait

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.veltetia.player.player.PlaybackMode
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.theme.glassBorderColor
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textPrimary

@Composable
private fun PortraitPlayerBar(
    model: AppViewModel
) {
    // Each collected flow triggers recomposition of this bar whenever it emits, including every
    // position tick.
    val mode by model.playbackMode.collectAsState()
    val positionMs by model.player.positionMs.collectAsState()
    val durationMs by model.player.durationMs.collectAsState()
    val isPlaying by model.player.isPlaying.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            PortraitPlayModeButton(mode = mode, onClick = { model.cyclePlayMode() })
        }

        // While dragging, the slider follows the thumb; the seek happens once the drag ends.
        var dragging by remember { mutableStateOf(false) }
        var dragPosition by remember { mutableFloatStateOf(0f) }

        Slider(
            value = if (dragging) dragPosition else positionMs.toFloat(),
            onValueChange = { value ->
                dragging = true
                dragPosition = value
            },
            onValueChangeFinished = {
                model.seekTo(dragPosition.toLong())
                dragging = false
            },
            modifier = Modifier.fillMaxWidth(),
            valueRange = 0f..durationMs.toFloat().coerceAtLeast(1f)
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BigControlButton(Icons.Default.SkipPrevious, "上一首") { model.player.previous() }
            // The icon and its content description both switch on isPlaying, so the screen-reader
            // label always matches the shown action.
            BigControlButton(
                if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                if (isPlaying) "暂停" else "播放"
            ) { model.player.togglePlay() }
            BigControlButton(Icons.Default.SkipNext, "下一首") { model.player.next() }
        }
    }
}

@Composable
private fun PortraitPlayModeButton(
    mode: PlaybackMode,
    onClick: () -> Unit
) {
    // The when has no else branch, so a new PlaybackMode constant fails compilation until it gets
    // an icon and label here.
    val (icon, description) = when (mode) {
        PlaybackMode.SEQUENTIAL -> Icons.AutoMirrored.Filled.PlaylistPlay to "\u987a\u5e8f\u64ad\u653e"
        PlaybackMode.LIST_LOOP -> Icons.Filled.Repeat to "\u5217\u8868\u5faa\u73af"
        PlaybackMode.SHUFFLE -> Icons.Filled.Shuffle to "\u968f\u673a\u64ad\u653e"
        PlaybackMode.SINGLE_LOOP -> Icons.Filled.RepeatOne to "\u5355\u66f2\u5faa\u73af"
    }
    // Clip comes before clickable so the ripple stays circular. Padding comes after it, so the
    // whole 38dp is tappable while the icon draws at 38 − 2×7 = 24dp.
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = glowBlue,
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .padding(7.dp)
    )
}

@Composable
private fun BigControlButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(58.dp)
            .glassSurface(
                shape = CircleShape,
                borderColor = glassBorderColor,
                elevation = 6.dp
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = textPrimary,
            modifier = Modifier.size(32.dp)
        )
    }
}
