package com.veltetia.player.ui.portrait

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.theme.cardBlueBottom
import com.veltetia.player.ui.theme.cardBlueTop
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary
import com.veltetia.player.util.formatDuration

/**
 * Bottom player bar for the portrait home screen: current song, play-mode toggle, seek slider and
 * transport buttons.
 */
@Composable
private fun PortraitPlayerBar(
    model: AppViewModel,
    allSongs: List<SongEntity>,
    onOpenFullPlayer: () -> Unit
) {
    val playerState by model.playerState.collectAsState()
    // Matches the song id, as text, against the player's media id. This is null when nothing is
    // playing or the song is not in allSongs, and the texts below then fall back to placeholders.
    val currentSong = allSongs.firstOrNull { it.id.toString() == playerState.currentMediaId }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassSurface(
                shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
                elevation = 16.dp
            )
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brush.verticalGradient(listOf(cardBlueTop, cardBlueBottom))),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.MusicNote,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
            Spacer(modifier = Modifier.width(10.dp))

            // Clips before clickable so the click ripple keeps the rounded corners.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onOpenFullPlayer)
            ) {
                Text(
                    text = currentSong?.displayTitle ?: "知予播放器",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = currentSong?.artist ?: "选择一首歌曲开始播放",
                    color = if (currentSong != null) textSecondary else textHint,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            PortraitPlayModeButton(playerState.playMode) { model.togglePlayMode() }
        }

        Spacer(modifier = Modifier.height(6.dp))

        var isDragging by remember { mutableStateOf(false) }
        var dragPosition by remember { mutableFloatStateOf(0f) }
        // Keeps the upper bound at 1 ms or more, so coerceIn below never receives a maximum
        // smaller than its minimum of 0 when the duration is 0 or negative.
        val duration = playerState.durationMs.coerceAtLeast(1L)
        // While the user drags the slider, follow the drag position instead of playback
        val targetProgress = if (isDragging) dragPosition else playerState.positionMs.toFloat()
        // Runs with a 0 ms tween while dragging so the thumb stays under the finger. Otherwise it
        // moves linearly over 280 ms between position updates instead of jumping.
        val animatedProgress by animateFloatAsState(
            targetValue = targetProgress.coerceIn(0f, duration.toFloat()),
            animationSpec = tween(durationMillis = if (isDragging) 0 else 280, easing = LinearEasing),
            label = "portraitProgress"
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Slider(
                value = animatedProgress,
                onValueChange = {
                    isDragging = true
                    dragPosition = it
                },
                valueRange = playerState.clipStartMs.toFloat()
                    .rangeTo((if (playerState.clipEndMs >= 0L) playerState.clipEndMs.toFloat() else duration.toFloat())),
                steps = 0,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = glowBlue,
                    inactiveTrackColor = Color(0x14FFFFFF)
                ),
                modifier = Modifier.weight(1f).height(24.dp),
                onValueChangeFinished = {
                    model.seekTo(dragPosition.toLong())
                    isDragging = false
                }
            )
            // Always shows the playback position, so it does not follow the thumb while dragging.
            Text(
                text = "${playerState.positionMs.formatDuration()} / ${playerState.durationMs.formatDuration()}",
                modifier = Modifier.width(90.dp),
                color = textSecondary,
                fontSize = 10.sp,
                textAlign = TextAlign.End
            )
        }

        Spacer(modifier = Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BigControlButton(
                icon = Icons.Filled.SkipPrevious,
                description = "上一曲",
                onClick = { model.skipToPrevious() }
            )
            Spacer(modifier = Modifier.width(22.dp))
            BigPlayPauseButton(
                playing = playerState.isPlaying,
                onClick = { model.togglePlayPause() }
            )
            Spacer(modifier = Modifier.width(22.dp))
            BigControlButton(
                icon = Icons.Filled.SkipNext,
                description = "下一曲",
                onClick = { model.skipToNext() }
            )
            // Takes the leftover width so the three controls sit at the start of the row.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
