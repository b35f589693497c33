package com.veltetia.player.ui.clip

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.WaveformData
import com.veltetia.player.player.ClipWindow
import com.veltetia.player.player.PitchStore
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.theme.StarPrimaryButton
import com.veltetia.player.ui.theme.StarSecondaryButton
import com.veltetia.player.ui.theme.brandBlue
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary
import com.veltetia.player.util.formatDuration

/**
 * 剪辑页：波形上拖动起点/终点把手选取播放片段，可试听与变调；保存后写入歌曲的
 * 播放区间（savePlaybackClip）与变调（setSongPitch）。试听用独立的预览播放器。
 */
@Composable
fun ClipEditorScreen(song: SongEntity, vm: AppViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    BackHandler { onDismiss() }

    // null while loading; a timeout counts as a failure.
    val waveform by produceState<Result<WaveformData>?>(null, song.id) {
        value = sampleWaveformWithTimeout(context, song) ?: Result.failure(IllegalStateException("timeout"))
    }
    val durationMs = song.duration.takeIf { it > 0 } ?: waveform?.getOrNull()?.durationMs ?: 0L
    val durationSec = durationMs / 1000f
    val initial = remember(song.id, durationMs) { ClipWindow.from(song.playStartMs, song.playEndMs, durationMs) }
    var startSec by remember(initial) { mutableFloatStateOf(initial.startMs / 1000f) }
    var endSec by remember(initial) { mutableFloatStateOf(initial.endMs / 1000f) }
    var grabbed by remember { mutableStateOf<Boolean?>(null) }
    var semitone by remember(song.id) { mutableIntStateOf(PitchStore.semitoneOf(song.id)) }

    val isActuallyPlaying = remember { mutableStateOf(false) }
    val isPreviewActive = remember { mutableStateOf(false) }
    var resumeAfterDrag by remember { mutableStateOf(false) }
    val previewPlayer = remember { ExoPlayer.Builder(context).build() }
    DisposableEffect(previewPlayer) {
        val listener = ClipEditorScreenListener(isActuallyPlaying, isPreviewActive)
        previewPlayer.addListener(listener)
        ClipEditorScreenPreviewDisposable(previewPlayer, listener)
    }
    fun stopPreview() {
        previewPlayer.pause()
        isPreviewActive.value = false
    }
    fun startPreview() {
        // The app's own playback pauses so the two do not play over each other.
        if (vm.playerState.value.isPlaying) vm.player.togglePlay()
        previewPlayer.setMediaItem(
            MediaItem.Builder().setUri(song.uri).setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs((startSec * 1000).toLong())
                    .setEndPositionMs((endSec * 1000).toLong())
                    .build(),
            ).build(),
        )
        previewPlayer.playbackParameters = PlaybackParameters(1f, PitchStore.pitchFactor(semitone))
        previewPlayer.prepare()
        previewPlayer.play()
        isPreviewActive.value = true
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(50.dp)
                .glassSurface(RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp))
                .padding(start = 6.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = glowBlue,
                modifier = Modifier.size(38.dp).clip(CircleShape).clickable(onClick = onDismiss).padding(6.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("剪辑 · ${song.displayTitle.ifBlank { song.title }}", color = textPrimary, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        Column(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp)) {
            val hitZone = with(LocalDensity.current) { 24.dp.toPx() }
            Box(
                Modifier.fillMaxWidth().height(160.dp).glassSurface(RoundedCornerShape(14.dp))
                    .pointerInput(durationSec) {
                        awaitEachGesture {
                            awaitTrimDrag(
                                durationSecProvider = { durationSec },
                                startSecProvider = { startSec },
                                endSecProvider = { endSec },
                                hitZone = hitZone,
                                onGrab = { grabbed = it },
                                onDragBegan = { resumeAfterDrag = isPreviewActive.value; stopPreview() },
                                // The clip stays at least 1 s long: ClipWindow treats anything shorter as the whole song.
                                onChangeStart = { startSec = it.coerceAtMost(endSec - 1f).coerceAtLeast(0f) },
                                onChangeEnd = { endSec = it.coerceAtLeast(startSec + 1f).coerceAtMost(durationSec) },
                                onRelease = { grabbed = null },
                                onDragEnd = { if (resumeAfterDrag) startPreview() },
                            )
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                val peaks = waveform?.getOrNull()?.peaks
                when {
                    waveform == null -> Text("波形加载中…", color = textHint, fontSize = 12.sp)
                    peaks == null -> Text("波形加载失败，仍可拖动两端把手", color = textHint, fontSize = 12.sp)
                }
                Canvas(Modifier.fillMaxSize()) {
                    val mid = size.height / 2f
                    if (peaks != null && peaks.isNotEmpty()) {
                        val step = size.width / peaks.size
                        peaks.forEachIndexed { i, p ->
                            val h = (p * (size.height - 16f)).coerceAtLeast(2f)
                            drawRect(brandBlue, Offset(i * step, mid - h / 2f), Size((step * 0.7f).coerceAtLeast(1f), h))
                        }
                    }
                    if (durationSec <= 0f) return@Canvas
                    val sx = startSec / durationSec * size.width
                    val ex = endSec / durationSec * size.width
                    // Outside the clip is dimmed; the handles are bars at A and B.
                    drawRect(Color(0x99000000), Offset.Zero, Size(sx, size.height))
                    drawRect(Color(0x99000000), Offset(ex, 0f), Size(size.width - ex, size.height))
                    drawRect(if (grabbed == true) Color.White else glowBlue, Offset(sx - 3f, 0f), Size(6f, size.height))
                    drawRect(if (grabbed == false) Color.White else glowBlue, Offset(ex - 3f, 0f), Size(6f, size.height))
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "开始 ${formatDuration((startSec * 1000).toLong())}  ·  结束 ${formatDuration((endSec * 1000).toLong())}  ·  片段 ${formatDuration(((endSec - startSec) * 1000).toLong())}",
                color = textSecondary, fontSize = 12.sp,
            )
            Spacer(Modifier.height(18.dp))
            Text("变调：${PitchStore.valueText(semitone)}", color = textPrimary, fontSize = 13.sp)
            Slider(
                value = semitone.toFloat(),
                onValueChange = {
                    semitone = it.toInt()
                    previewPlayer.playbackParameters = PlaybackParameters(1f, PitchStore.pitchFactor(semitone))
                },
                valueRange = PitchStore.MIN_SEMITONE.toFloat()..PitchStore.MAX_SEMITONE.toFloat(),
                steps = PitchStore.MAX_SEMITONE - PitchStore.MIN_SEMITONE - 1,
                colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = brandBlue, inactiveTrackColor = Color(0x14FFFFFF)),
            )
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            StarSecondaryButton(onClick = { if (isPreviewActive.value) stopPreview() else startPreview() }, modifier = Modifier.weight(1f)) {
                Text(if (isPreviewActive.value && isActuallyPlaying.value) "停止试听" else "试听")
            }
            StarSecondaryButton(onClick = { stopPreview(); startSec = 0f; endSec = durationSec; semitone = 0 }, modifier = Modifier.weight(1f)) {
                Text("还原整首")
            }
            StarPrimaryButton(
                onClick = {
                    stopPreview()
                    vm.savePlaybackClip(song.id, (startSec * 1000).toLong(), (endSec * 1000).toLong(), durationMs)
                    vm.setSongPitch(song.id, semitone)
                    onDismiss()
                },
                modifier = Modifier.weight(1f),
            ) { Text("保存") }
        }
    }
}
