/*
 * Draws a full-screen player view for one song, switching between a lyrics layout and a centered
 * cover-and-controls layout. Player state is collected from the view model and read in one place;
 * it drives the progress slider, the time text and the active lyric line. Lyrics text is loaded in
 * the background and reloaded whenever the song id or its lyrics address changes. Playback buttons
 * call vm.player directly, but a seek is sent through vm.seekTo only when a slider drag ends. The
 * helper composables below hold no state of their own: they only draw and pass clicks back to the
 * caller.
 */
package com.veltetia.player.ui.nowplaying

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.theme.brandBlue
import com.veltetia.player.ui.theme.cardBlueBottom
import com.veltetia.player.ui.theme.cardBlueTop
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary
import com.veltetia.player.util.LrcParser
import com.veltetia.player.util.formatDuration

/**
 * “正在播放”全屏页。
 *
 * 布局：
 * - 顶部：返回按钮 + 当前歌曲名/艺术家。
 * - 有歌词：竖屏上部歌曲信息、下部滚动歌词；横屏左歌曲信息、右滚动歌词。
 * - 无歌词：居中显示封面、上一曲/播放暂停/下一曲与选择歌词文件。
 * - 底部控制区：进度拖拽；有歌词时附带播放控制与选择歌词。
 *
 * 物理返回键由 [BackHandler] 处理，调用 [onDismiss]。
 */
@Composable
fun NowPlayingScreen(
    song: SongEntity?,
    vm: AppViewModel,
    onDismiss: () -> Unit,
    onPickLyrics: () -> Unit,
) {
    // The context is captured here so the produceState block below can hand it to
    // LyricsLoader.load.
    val context = LocalContext.current
    // Orientation matters only when lyrics exist; the no-lyrics layout is the same in portrait and
    // landscape.
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    // Each new playerState emission recomposes the screen, so position, duration, clip bounds and
    // isPlaying are always read from one consistent snapshot.
    val playerState by vm.playerState.collectAsState()
    // 物理返回键只关闭全屏页。
    BackHandler { onDismiss() }

    // 拖动进度条时显示拖动位置，松手后再跳转。
    var isDragging by remember { mutableStateOf(false) }
    // Holds the latest slider value during a drag; it is only read while isDragging is true and
    // when the drag finishes, so its initial 0 is never shown.
    var dragPositionMs by remember { mutableFloatStateOf(0f) }
    // Clamped to at least 1 so the slider's fallback upper bound and the progress clamp stay above
    // zero; for example, an unknown duration of 0 becomes 1, giving a range of 0..1 instead of an
    // empty 0..0.
    val durationMs = playerState.durationMs.coerceAtLeast(1)
    // While dragging, the thumb follows the finger rather than the player, so position updates
    // that arrive mid-drag do not pull it back.
    val displayedPositionMs = if (isDragging) dragPositionMs else playerState.positionMs.toFloat()
    // The tween is 0 ms while dragging so the thumb tracks the finger at once, and 280 ms linear
    // otherwise, so a position update from 1000 to 1500 ms glides smoothly instead of jumping; the
    // target is clamped to 0..duration.
    val animatedProgress by animateFloatAsState(
        targetValue = displayedPositionMs.coerceIn(0f, durationMs.toFloat()),
        animationSpec = tween(
            durationMillis = if (isDragging) 0 else 280,
            easing = LinearEasing,
        ),
        label = "np-progress",
    )

    // 歌曲或歌词地址变化时重新加载歌词。
    val lyricsState by produceState<LyricsState>(
        initialValue = LyricsState.Loading,
        key1 = song?.id,
        key2 = song?.lyricsUri,
    ) {
        // produceState restarts this block, cancelling the old one, whenever the song id or
        // lyricsUri changes; resetting to Loading first stops the previous song's lyrics from
        // showing while the new ones load.
        value = LyricsState.Loading
        // With no song there is nothing to load, so the state goes straight to Empty and the
        // loader is never called.
        if (song == null) {
            value = LyricsState.Empty
            return@produceState
        }
        val text = LyricsLoader.load(context, song)
        // Null, empty and whitespace-only text all count as Empty, so a blank lyrics file produces
        // the no-lyrics layout instead of an empty panel.
        value = if (text.isNullOrBlank()) LyricsState.Empty else LyricsState.HasLyrics(text)
    }
    // This fallback title is used both in the top bar and in the centered no-lyrics layout.
    val title = song?.displayTitle ?: "知予播放器"
    // Both Loading and Empty count as no lyrics, so the centered cover layout is shown while
    // lyrics are still loading. This flag also sets the height of the bottom bar.
    val hasLyrics = lyricsState is LyricsState.HasLyrics

    Box(modifier = Modifier.fillMaxSize()) {
        // The body below has weight 1f, so it takes whatever height is left after the fixed 50 dp
        // top bar and the 46 or 64 dp bottom bar.
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部栏：返回箭头 + 歌曲名/艺术家。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .glassSurface(RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp), borderWidth = 8.dp)
                    .padding(start = 6.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the arrow calls onDismiss, which is the same action the system back key
                // triggers through BackHandler.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onDismiss)
                        .padding(6.dp),
                    tint = glowBlue,
                )
                Spacer(modifier = Modifier.width(6.dp))
                // Weight 1f lets long titles ellipsize inside the remaining width instead of
                // pushing the row past the screen edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When a song is present, artist and album are joined with a middle dot; with
                    // no song, a prompt is shown instead.
                    Text(
                        text = if (song == null) "选择一首歌曲" else song.artist + " · " + song.album,
                        color = textSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // 主体区：有歌词时竖屏上信息下歌词、横屏左右分栏；无歌词时居中显示封面与控制。
            if (hasLyrics) {
                // The cast holds because hasLyrics was computed from this same lyricsState value
                // in the current composition.
                val lyrics = lyricsState as LyricsState.HasLyrics
                // Portrait places a compact info row above the lyrics panel, and the panel takes
                // all remaining height.
                if (isPortrait) {
                    Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 18.dp, end = 18.dp, top = 6.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The cover is a gradient tile with a note icon; no artwork image is
                            // loaded.
                            Box(
                                modifier = Modifier
                                    .size(62.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(Brush.verticalGradient(listOf(cardBlueTop, cardBlueBottom))),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.MusicNote,
                                    contentDescription = null,
                                    modifier = Modifier.size(30.dp),
                                    tint = glowBlue,
                                )
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = song?.displayTitle ?: "",
                                    color = textPrimary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Spacer(modifier = Modifier.height(3.dp))
                                Text(
                                    text = if (song == null) "" else song.artist + " · " + song.album,
                                    color = textSecondary,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // The raw player position is passed on every recomposition; LyricsPanel
                        // works out which line is active.
                        LyricsPanel(
                            lyrics = lyrics,
                            positionMs = playerState.positionMs,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                } else {
                    // Weights of 0.85 and 1.15 split the width at 42.5% for the info panel and
                    // 57.5% for the lyrics panel.
                    Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        SongInfoPanel(entity = song, modifier = Modifier.weight(0.85f).fillMaxHeight())
                        LyricsPanel(
                            lyrics = lyrics,
                            positionMs = playerState.positionMs,
                            modifier = Modifier.weight(1.15f).fillMaxHeight(),
                        )
                    }
                }
            } else {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(130.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(Brush.verticalGradient(listOf(cardBlueTop, cardBlueBottom))),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.MusicNote,
                                contentDescription = null,
                                modifier = Modifier.size(64.dp),
                                tint = glowBlue,
                            )
                        }
                        Spacer(modifier = Modifier.height(18.dp))
                        Text(
                            text = title,
                            modifier = Modifier.padding(horizontal = 40.dp),
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Only the artist is shown here; the album appears only in the top bar
                        // subtitle.
                        Text(
                            text = song?.artist ?: "",
                            modifier = Modifier.padding(top = 6.dp),
                            color = textSecondary,
                            fontSize = 13.sp,
                        )
                        Spacer(modifier = Modifier.height(26.dp))
                        // The same three controls are repeated at a smaller size in the bottom bar
                        // when lyrics exist, so each layout shows one set.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            BigControlIcon(Icons.Filled.SkipPrevious, "上一曲", 44.dp) { vm.player.previous() }
                            Spacer(modifier = Modifier.width(28.dp))
                            BigPlayPauseButton(isPlaying = playerState.isPlaying) { vm.player.togglePlay() }
                            Spacer(modifier = Modifier.width(28.dp))
                            BigControlIcon(Icons.Filled.SkipNext, "下一曲", 44.dp) { vm.player.next() }
                        }
                        Spacer(modifier = Modifier.height(18.dp))
                        // The picker only calls onPickLyrics. If the song then carries a new
                        // lyricsUri, the produceState keys change and the lyrics reload.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onPickLyrics)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.FileOpen,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = glowBlue,
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(text = "选择歌词文件", color = glowBlue, fontSize = 13.sp)
                        }
                        // This hint is tied to the Loading state, which can only be seen in this
                        // branch because Loading counts as no lyrics.
                        if (lyricsState is LyricsState.Loading) {
                            Text(
                                text = "歌词加载中…",
                                modifier = Modifier.padding(top = 8.dp, start = 0.dp),
                                color = textHint,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }

            // 底部控制条：进度条；有歌词时附带播放控制与选择歌词。
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (hasLyrics) 64.dp else 46.dp)
                    .glassSurface(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp), borderWidth = 12.dp)
                    .padding(horizontal = 16.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The slider range runs from clipStartMs to clipEndMs, and a negative
                    // clipEndMs means the range runs to the full duration. For example,
                    // clipStartMs 30000 with clipEndMs -1 and a duration of 200000 gives
                    // 30000..200000. On release, the seek is sent with the drag value truncated to
                    // Long before isDragging is cleared, and only then does the thumb return to
                    // following the player position.
                    Slider(
                        value = animatedProgress,
                        onValueChange = { v ->
                            isDragging = true
                            dragPositionMs = v
                        },
                        valueRange = playerState.clipStartMs.toFloat()..(
                            if (playerState.clipEndMs >= 0L) playerState.clipEndMs.toFloat() else durationMs.toFloat()
                            ),
                        onValueChangeFinished = {
                            vm.seekTo(dragPositionMs.toLong())
                            isDragging = false
                        },
                        modifier = Modifier.weight(1f).height(24.dp),
                        colors = SliderDefaults.colors(
                            thumbColor = glowBlue,
                            activeTrackColor = brandBlue,
                            inactiveTrackColor = textHint,
                        ),
                    )
                    // This text always shows the player position, not the drag position. The fixed
                    // 92 dp width keeps the slider width steady as the digit count changes.
                    Text(
                        text = "${formatDuration(playerState.positionMs)} / ${formatDuration(playerState.durationMs)}",
                        modifier = Modifier.padding(start = 8.dp).width(92.dp),
                        color = textSecondary,
                        fontSize = 11.sp,
                    )
                }
                // The controls appear here only with lyrics, because the no-lyrics body already
                // shows its own larger set.
                if (hasLyrics) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BigControlIcon(Icons.Filled.SkipPrevious, "上一曲", 30.dp) { vm.player.previous() }
                        Spacer(modifier = Modifier.width(22.dp))
                        // big = false gives a 44 dp button with a 30 dp icon.
                        BigPlayPauseButton(
                            isPlaying = playerState.isPlaying,
                            big = false,
                        ) { vm.player.togglePlay() }
                        Spacer(modifier = Modifier.width(22.dp))
                        BigControlIcon(Icons.Filled.SkipNext, "下一曲", 30.dp) { vm.player.next() }
                        Spacer(modifier = Modifier.width(26.dp))
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onPickLyrics)
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.FileOpen,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = glowBlue,
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(text = "选择歌词", color = glowBlue, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Left column of the landscape lyrics layout: a placeholder cover, a centered title of up to two
 * lines, then the artist and album. A null entity shows empty strings. The caller's modifier
 * supplies the weight and height, and the 20 dp padding is added inside it.
 */
@Composable
private fun SongInfoPanel(entity: SongEntity?, modifier: Modifier) {
    Column(
        modifier = modifier.padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.verticalGradient(listOf(cardBlueTop, cardBlueBottom))),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(58.dp),
                tint = glowBlue,
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = entity?.displayTitle ?: "",
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = entity?.artist ?: "", color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(text = entity?.album ?: "", color = textHint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp))
    }
}

/**
 * Shows the parsed lyric lines in a scrolling list, highlights the line active at positionMs, and
 * scrolls that line into view whenever the active line changes.
 */
@Composable
private fun LyricsPanel(
    lyrics: LyricsState.HasLyrics,
    positionMs: Long,
    modifier: Modifier = Modifier,
) {
    // Keyed on the content string, so parsing runs again only when the text changes, not on every
    // position update.
    val parsed = remember(lyrics.content) {
        LrcParser.parse(lyrics.content)
    }
    val listState = rememberLazyListState()
    // Recomputed on every recomposition from the current position; a negative index never equals
    // any item index, so in that case no line is highlighted.
    val activeIndex = LrcParser.activeLineIndex(parsed, positionMs)
    // The effect restarts only when the active line changes. A new change cancels a scroll that is
    // still running, and a negative index leaves the list where it is.
    LaunchedEffect(activeIndex) {
        if (activeIndex >= 0) {
            listState.animateScrollToItem(activeIndex)
        }
    }
    Box(
        modifier = modifier
            .padding(start = 10.dp, end = 24.dp, top = 12.dp, bottom = 8.dp)
            .glassSurface(RoundedCornerShape(14.dp), borderWidth = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 30 dp vertical content padding leaves space above the first line and below the last
        // line inside the glass box.
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Each item is keyed by its own position in the parsed list.
            items(parsed.size, key = { it }) { index ->
                val isActive = index == activeIndex
                // Blank lines are shown as ♪ so that gaps in the timing still get a visible row.
                // The active line is larger, bold and in the primary color.
                Text(
                    text = parsed[index].text.ifBlank { "♪" },
                    color = if (isActive) textPrimary else textHint,
                    fontSize = if (isActive) 17.sp else 13.sp,
                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

// ---- 播放控制元件 ----

@Composable
private fun BigControlIcon(
    icon: ImageVector,
    label: String,
    iconSize: Dp,
    onClick: () -> Unit,
) {
    // The outer size is iconSize + 18 dp, and 9 dp of padding on each side brings the glyph back
    // to iconSize; for example, 44 dp gives a 62 dp circle with a 44 dp icon. Clip and clickable
    // come before the padding, so the ripple and tap area cover the whole circle.
    Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier
            .size(18.dp + iconSize)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .padding(9.dp),
        tint = textPrimary,
    )
}

@Composable
private fun BigPlayPauseButton(isPlaying: Boolean, big: Boolean = true, onClick: () -> Unit) {
    // The large form is a 64 dp circle with a 44 dp icon, and the small form is a 44 dp circle
    // with a 30 dp icon.
    val btnSize = if (big) 64.dp else 44.dp
    val iconSize = if (big) 44.dp else 30.dp
    // Clip comes before background and clickable, so both the fill and the ripple stay inside the
    // circle.
    Box(
        modifier = Modifier
            .size(btnSize)
            .clip(CircleShape)
            .background(brandBlue)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon shows the action a tap will take: pause while playing, play otherwise.
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying) "暂停" else "播放",
            modifier = Modifier.size(iconSize),
            tint = Color.White,
        )
    }
}
