/*
 * Builds the bottom player bar: a tappable current-song summary, a seek slider with elapsed and
 * total time, transport and play-mode buttons, and a volume icon that opens a popup holding a
 * vertical volume bar. All displayed data comes from the view model's playerState and volumeLevel
 * flows. Every user action goes back through vm or vm.player rather than changing local state. The
 * only local state is the popup's visibility flag and the slider's drag flag and value. These keep
 * a user's drag from being overwritten by playback position updates until the seek is sent.
 */
package com.veltetia.player.ui.playerbar

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.player.PlaybackMode
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.theme.accentViolet
import com.veltetia.player.ui.theme.brandBlue
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.rowSelectedGlowColor
import com.veltetia.player.ui.theme.scrimColor
import com.veltetia.player.util.formatDuration
import kotlin.math.roundToInt

@Composable
fun PlayerBar(vm: AppViewModel, allSongs: List<SongEntity>, onOpenNowPlaying: () -> Unit, modifier: Modifier = Modifier) {
    // Collecting the flow as state makes the whole bar recompose on each player state change,
    // including each position update.
    val state by vm.playerState.collectAsState()
    val volumeLevel by vm.volumeLevel.collectAsState()
    // The song is found by comparing each id's string form with currentMediaId. If nothing
    // matches, current is null and CurrentSongInfo shows its placeholder texts.
    val current = allSongs.firstOrNull { it.id.toString() == state.currentMediaId }
    // Set true by the volume icon and false by the popup's dismiss callback. It decides whether
    // VolumePopup is composed at all.
    var showVolume by remember { mutableStateOf(false) }
    Row(
        modifier
            .fillMaxWidth()
            .height(96.dp)
            .glassSurface(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp), elevation = 16.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The song info has a fixed 196 dp width, and the weighted column takes whatever width is
        // left between it and the volume icon.
        CurrentSongInfo(current, onOpenNowPlaying, Modifier.width(196.dp))
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            // While dragging is true, the slider shows the user's sliderValue instead of
            // state.positionMs, so position ticks arriving mid-drag do not pull the thumb back.
            var dragging by remember { mutableStateOf(false) }
            var sliderValue by remember { mutableFloatStateOf(0f) }
            // Coerced to at least 1 so an unknown duration of 0 still gives a non-empty fallback
            // range end and clamp bound.
            val duration = state.durationMs.coerceAtLeast(1L)
            // The target is clamped to 0..duration. A 280 ms linear tween smooths the jumps
            // between position updates, while a 0 ms tween during a drag lets the thumb follow the
            // finger without lag.
            val animated by animateFloatAsState(
                targetValue = (if (dragging) sliderValue else state.positionMs.toFloat()).coerceIn(0f, duration.toFloat()),
                animationSpec = tween(durationMillis = if (dragging) 0 else 280, easing = LinearEasing),
                label = "progress",
            )
            // The range runs from clipStartMs to clipEndMs, and a negative clipEndMs falls back to
            // the duration. For example, clipStartMs 30000, clipEndMs -1 and durationMs 200000
            // give 30000f..200000f.
            val sliderRange = state.clipStartMs.toFloat()..(if (state.clipEndMs >= 0) state.clipEndMs.toFloat() else duration.toFloat())
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each change only updates local state. The seek is sent once, in
                // onValueChangeFinished, with the last sliderValue truncated to Long, and only
                // then is dragging cleared so the animated value returns to following the player
                // position.
                Slider(
                    value = animated,
                    onValueChange = { dragging = true; sliderValue = it },
                    valueRange = sliderRange,
                    onValueChangeFinished = { vm.seekTo(sliderValue.toLong()); dragging = false },
                    modifier = Modifier.weight(1f).height(24.dp),
                    colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = brandBlue, inactiveTrackColor = Color(0x14FFFFFF)),
                )
                // Shows the raw durationMs, not the coerced one. The fixed 92 dp width keeps the
                // slider's width from shifting as the time text changes length.
                Text("${formatDuration(state.positionMs)} / ${formatDuration(state.durationMs)}", fontSize = 11.sp, color = textSecondary, modifier = Modifier.padding(start = 8.dp).width(92.dp))
            }
            // Previous, play/pause and next call vm.player directly, while the mode button goes
            // through vm.cyclePlayMode.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                ControlIcon(Icons.Filled.SkipPrevious, "上一曲", onClick = { vm.player.previous() })
                Spacer(Modifier.width(16.dp))
                PlayPauseButton(state.isPlaying) { vm.player.togglePlay() }
                Spacer(Modifier.width(16.dp))
                ControlIcon(Icons.Filled.SkipNext, "下一曲", onClick = { vm.player.next() })
                Spacer(Modifier.width(20.dp))
                PlayModeButton(state.playMode) { vm.cyclePlayMode() }
            }
        }
        // A volumeLevel of exactly 0 switches to the muted icon. Clicking only opens the popup and
        // does not mute.
        Icon(
            if (volumeLevel == 0) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, "调节音量",
            tint = textPrimary,
            modifier = Modifier.size(34.dp).clip(CircleShape).clickable { showVolume = true },
        )
    }
    // Composed outside the Row, so the popup does not take part in the bar's layout. Dismissing it
    // clears showVolume, which removes it from composition.
    if (showVolume) VolumePopup(volumeLevel, vm.maxVolume, vm::setVolume) { showVolume = false }
}

/**
 * The icon shows the action a tap will perform (Pause while playing), while the content
 * description names both the current state and that action.
 */
@Composable
private fun PlayPauseButton(isPlaying: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(48.dp)
            .then(
                if (isPlaying) {
                    // Playing look: a glowing shadow and a blue-to-violet horizontal gradient
                    // fill.
                    Modifier
                        .shadow(14.dp, CircleShape, ambientColor = rowSelectedGlowColor, spotColor = rowSelectedGlowColor)
                        .background(Brush.horizontalGradient(listOf(brandBlue, accentViolet)))
                } else {
                    // Paused look: clipped to a circle with a 16 % alpha blue tint, and the
                    // outline ring drawn below.
                    Modifier.clip(CircleShape).background(brandBlue.copy(alpha = 0.16f))
                },
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The outline ring is drawn only while paused. Its radius is pulled in by half the 2 dp
        // stroke so the stroke is not cut off at the box edge.
        if (!isPlaying) {
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(glowBlue, radius = size.minDimension / 2f - 1.dp.toPx(), style = Stroke(width = 2.dp.toPx()))
            }
        }
        // The play arrow is drawn 2 dp larger than the pause icon.
        Icon(
            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            if (isPlaying) "正在播放 · 点击暂停" else "已暂停 · 点击播放",
            tint = if (isPlaying) Color.White else glowBlue,
            modifier = Modifier.size(if (isPlaying) 32.dp else 34.dp),
        )
    }
}

/**
 * The when is used as an expression with no else branch, so these four branches cover every
 * PlaybackMode value. The label serves as both the content description and the visible caption.
 */
@Composable
private fun PlayModeButton(mode: PlaybackMode, onClick: () -> Unit) {
    val (icon, label) = when (mode) {
        PlaybackMode.LIST_LOOP -> Icons.Filled.Repeat to "列表循环"
        PlaybackMode.SINGLE_LOOP -> Icons.Filled.RepeatOne to "单曲循环"
        PlaybackMode.SHUFFLE -> Icons.Filled.Shuffle to "随机播放"
        PlaybackMode.SEQUENTIAL -> Icons.AutoMirrored.Filled.PlaylistPlay to "顺序播放"
    }
    // The click target covers both the icon and the caption, and the 8 dp rounded clip bounds the
    // ripple.
    Column(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, label, tint = glowBlue, modifier = Modifier.size(28.dp))
        Text(label, fontSize = 9.sp, color = textSecondary)
    }
}

@Composable
private fun ControlIcon(icon: ImageVector, label: String, tint: Color = textPrimary, onClick: () -> Unit) {
    // The clip comes before clickable, so the 34 dp touch ripple is circular.
    Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(34.dp).clip(CircleShape).clickable(onClick = onClick))
}

/**
 * The whole 72 dp row opens the now-playing view, even when no song is current.
 */
@Composable
private fun CurrentSongInfo(song: SongEntity?, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.height(72.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onOpen).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text(song?.displayTitle ?: "知予播放器", fontSize = 14.sp, color = textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The placeholder subtitle uses the dimmer hint colour so it reads differently from a
            // real artist name.
            Text(song?.artist ?: "选择一首歌曲开始播放", fontSize = 11.sp, color = if (song != null) textSecondary else textHint, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
private fun VolumePopup(value: Int, max: Int, onChange: (Int) -> Unit, onDismiss: () -> Unit) {
    // The height is read from the configuration in dp, so an 800 dp tall screen gives a 600 dp
    // bar.
    val height = LocalConfiguration.current.screenHeightDp.dp * 0.75f
    // Being focusable lets the popup receive key presses such as back, which reach
    // onDismissRequest.
    Popup(onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        // Used with indication null, this lets a tap on the scrim dismiss the popup without
        // showing a ripple.
        val interaction = remember { MutableInteractionSource() }
        Box(
            Modifier
                .fillMaxSize()
                .background(scrimColor)
                .clickable(interactionSource = interaction, indication = null, onClick = onDismiss),
            contentAlignment = Alignment.TopStart,
        ) {
            // Aligning the column explicitly overrides the box's TopStart alignment, placing the
            // bar near the bottom-right corner above where the volume icon sits.
            Column(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 22.dp, bottom = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                VerticalVolumeBar(value, max, onChange, Modifier.height(height))
                Spacer(Modifier.height(8.dp))
                // The content description is null because this icon only mirrors the muted or
                // unmuted state and takes no input.
                Icon(if (value == 0) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, null, tint = textPrimary, modifier = Modifier.size(26.dp))
            }
        }
    }
}

/**
 * The tap and drag handlers use the same mapping. For example, with a 300 px bar and maxVolume
 * 15, a touch at y=75 gives (1 - 0.25) * 15 = 11.25, which rounds to 11. coerceIn keeps drags
 * past either end within 0..maxVolume. The handlers restart when maxVolume changes.
 */
@Composable
fun VerticalVolumeBar(volume: Int, maxVolume: Int, onVolumeChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The top edge of the bar maps to maxVolume, the bottom edge to 0.
    BoxWithConstraints(modifier.width(40.dp)
        .pointerInput(maxVolume) { detectTapGestures { offset -> onVolumeChange(((1f - offset.y / size.height).coerceIn(0f, 1f) * maxVolume).roundToInt()) } }
        .pointerInput(maxVolume) { detectVerticalDragGestures { change, _ -> onVolumeChange(((1f - change.position.y / size.height).coerceIn(0f, 1f) * maxVolume).roundToInt()) } }) {
        // Draws three layers in order: the track, the filled part, then the knob on top.
        Canvas(Modifier.fillMaxSize()) {
            // The track is 14 dp wide and centred horizontally. At density 1 with a 40 px width,
            // the radius is 7 and x is 13, so the track spans 13 to 27.
            val radius = 14.dp.toPx() / 2f
            val x = size.width / 2f - radius
            drawRoundRect(Color(0x14FFFFFF), topLeft = Offset(x, 0f), size = Size(radius * 2f, size.height), cornerRadius = CornerRadius(radius, radius))
            // maxVolume 0 is handled separately to avoid dividing by zero, and the fill is then empty.
            val fraction = if (maxVolume == 0) 0f else volume.toFloat() / maxVolume.toFloat()
            // The fill grows up from the bottom edge, and its gradient spans only the filled part,
            // so violet always sits at the fill's top. For example, a height of 600 with volume 5
            // and maxVolume 15 gives fraction 1/3, with the fill starting at y 400 and 200 tall.
            drawRoundRect(
                Brush.verticalGradient(listOf(accentViolet, brandBlue), startY = size.height - size.height * fraction, endY = size.height),
                topLeft = Offset(x, size.height - size.height * fraction), size = Size(radius * 2f, size.height * fraction), cornerRadius = CornerRadius(radius, radius),
            )
            // The knob's centre sits on the top edge of the fill, at height * (1 - fraction). At 0
            // it rests on the bottom edge, and at maxVolume on the top edge.
            drawCircle(Color.White, radius = 11.dp.toPx(), center = Offset(size.width / 2f, size.height - size.height * fraction))
            // The ring has the same centre and radius as the white disc and is drawn after it, so
            // it outlines the knob.
            drawCircle(glowBlue, radius = 11.dp.toPx(), center = Offset(size.width / 2f, size.height - size.height * fraction), style = Stroke(width = 3.dp.toPx()))
        }
    }
}
