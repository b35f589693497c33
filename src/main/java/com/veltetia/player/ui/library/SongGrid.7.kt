package com.veltetia.player.ui.library

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.SongHealth
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.player.isTrimmedPlayback
import com.veltetia.player.ui.components.BatchMenuSpec
import com.veltetia.player.ui.components.SongCardMenu
import com.veltetia.player.ui.theme.cardBlueBottomInactive
import com.veltetia.player.ui.theme.cardBlueTopInactive
import com.veltetia.player.ui.theme.dangerColor
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary
import com.veltetia.player.ui.theme.rowSelectedGlowColor
import com.veltetia.player.ui.theme.rowHoverGlowColor
import com.veltetia.player.ui.theme.rowSelectedBorderColor
import com.veltetia.player.ui.theme.rowHoverBorderColor
import com.veltetia.player.ui.theme.glassBorderColor
import com.veltetia.player.ui.theme.rowSelectedBrush
import com.veltetia.player.ui.theme.topHighlight
import com.veltetia.player.util.formatDuration

/**
 * 单首歌曲卡片：portrait 为竖向网格卡片，否则为横向单行。
 * 播放中/悬停时带发光阴影，选择模式下右上角显示勾选状态。
 */
@Composable
private fun SongCard(
    song: SongEntity,
    playing: Boolean,
    inPlaylist: Boolean,
    portrait: Boolean = false,
    onRowTap: () -> Unit,
    onPlay: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onRename: () -> Unit,
    onRemove: () -> Unit,
    onDelete: () -> Unit,
    onClip: () -> Unit,
    onShare: () -> Unit,
    onBackup: () -> Unit,
    onSyncLocal: () -> Unit,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    onLongPressSelect: (() -> Unit)? = null,
    batch: BatchMenuSpec? = null,
    selectedInBatch: Boolean = false,
    audioSeparatePoints: Int? = null,
    onCheckHealth: (() -> Unit)? = null,
    onVocalRemoval: (() -> Unit)? = null,
    onEnterSelection: (() -> Unit)? = null,
    playlistName: String? = null,
) {
    val shape = RoundedCornerShape(if (portrait) 14.dp else 12.dp)
    // One interaction source is shared by the hover collector and by whichever clickable is
    // attached. Without that sharing, hovered would never become true. Ripple is disabled below,
    // so glow, elevation and border are the only pointer feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // These display toggles decide which metadata lines appear in both layouts.
    val store = SettingsStore.get(LocalContext.current)
    // The parsed health drives the dimming, the badge text and the badge colour.
    val health = SongHealth.parse(song.health)
    val problem = health.isProblem
    // Playing takes priority over hover, and selection does not affect the glow. When the target
    // is transparent, the elevation below is also zero, so no shadow is drawn.
    val glow by animateColorAsState(
        targetValue = when {
            playing -> rowSelectedGlowColor
            hovered -> rowHoverGlowColor
            else -> Color.Transparent
        },
        animationSpec = tween(durationMillis = 240),
        label = "card-glow",
    )
    // The branch order decides the result: selected and playing share one border colour, and hover
    // only shows on a card that is neither.
    val borderColor = when {
        selected -> rowSelectedBorderColor
        playing -> rowSelectedBorderColor
        hovered -> rowHoverBorderColor
        else -> glassBorderColor
    }
    // The inactive gradient is used only when the song is neither playing nor selected; either
    // flag switches to the selected brush.
    val brush = if (!playing && !selected) {
        Brush.verticalGradient(listOf(cardBlueTopInactive, cardBlueBottomInactive))
    } else {
        rowSelectedBrush
    }
    // Modifier order matters here: the alpha layer dims everything below it, including the glow
    // shadow. The shadow clips to the shape before the background and border are drawn. Padding
    // comes last, so the tap area covers the whole card while the content is inset.
    Box(
        modifier = Modifier
            .height(if (portrait) 140.dp else 78.dp)
            .graphicsLayer {
                // 有问题且未被选中的歌曲淡化显示
                alpha = if (problem && !selected) 0.55f else 1f
            }
            .shadow(
                elevation = if (playing) 14.dp else if (hovered) 10.dp else 0.dp,
                shape = shape,
                clip = true,
                ambientColor = glow,
                spotColor = glow,
            )
            .background(brush, shape)
            .topHighlight()
            .border(1.dp, borderColor, shape)
            .then(
                if (onLongPressSelect != null) {
                    // Long press is wired only when a selection callback is given. Otherwise a
                    // plain click is used, and a long press does nothing.
                    Modifier.combinedClickable(
                        interactionSource = interaction,
                        indication = null,
                        onLongClick = onLongPressSelect,
                        onClick = onRowTap,
                    )
                } else {
                    Modifier.clickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = onRowTap,
                    )
                }
            )
            .padding(if (portrait) 12.dp else 10.dp),
    ) {
        // This icon is a direct child of the Box, pinned to the top-right corner outside the
        // layouts below. Since later Box children draw on top, the portrait menu row can overlap
        // it.
        if (selectionMode) {
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = if (selected) "已选中" else "未选中",
                modifier = Modifier.align(Alignment.TopEnd).size(16.dp),
                tint = if (selected) Color.White else textSecondary,
            )
        }
        if (portrait) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = if (playing) Icons.Filled.GraphicEq else Icons.Filled.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = if (playing) glowBlue else textSecondary,
                    )
                    // This spacer takes the free width, pushing the menu to the right end of the
                    // top row.
                    Spacer(Modifier.weight(1f))
                    SongCardMenu(
                        inPlaylist,
                        onPlay,
                        onAddToPlaylist,
                        onRename,
                        onRemove,
                        onDelete,
                        onClip,
                        onShare,
                        onBackup,
                        onSyncLocal,
                        onCheckHealth = onCheckHealth,
                        audioSeparatePoints = audioSeparatePoints,
                        onVocalRemoval = onVocalRemoval,
                        batch = batch,
                        selectedInBatch = selectedInBatch,
                        onEnterSelection = onEnterSelection,
                        selectionMode = selectionMode,
                    )
                }
                // This spacer and the one before the bottom row share the leftover height equally.
                // That centres the badge and title block between the icon row and the duration
                // row.
                Spacer(Modifier.weight(1f))
                // A null label means no badge and no extra gap. A missing file uses the danger
                // colour; every other labelled state uses orange.
                health.badgeLabel?.let { label ->
                    CardHealthBadge(
                        label,
                        if (health == SongHealth.MISSING) dangerColor else Color(0xFFFFA726),
                        Modifier.align(Alignment.CenterHorizontally),
                    )
                    Spacer(Modifier.height(4.dp))
                }
                Text(
                    text = song.displayTitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (playing) Color.White else textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The artist is hidden when blank or equal to the placeholder "未知歌手". Unlike the
                // row layout, portrait has no album fallback.
                if (store.listShowArtist && song.artist.isNotBlank() && song.artist != "未知歌手") {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = song.artist,
                        modifier = Modifier.fillMaxWidth(),
                        color = textSecondary,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.weight(1f))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (store.listShowDuration) {
                        // A duration of zero or less is treated as unknown and shown as a
                        // placeholder rather than being formatted.
                        Text(
                            text = if (song.duration > 0L) formatDuration(song.duration) else "时长未知",
                            color = textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                    // A null or blank playlist name shows nothing, not even the spacer.
                    if (store.listShowPlaylist && !playlistName.isNullOrBlank()) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = playlistName,
                            color = textHint,
                            fontSize = 9.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    if (isTrimmedPlayback(song)) {
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            imageVector = Icons.Filled.ContentCut,
                            contentDescription = "已选取播放片段",
                            modifier = Modifier.size(11.dp),
                            tint = glowBlue,
                        )
                    }
                    PitchLabel(song.id)
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the row layout, the status icon and the menu are stacked in a narrow column
                // on the left.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = if (playing) Icons.Filled.GraphicEq else Icons.Filled.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = if (playing) glowBlue else textSecondary,
                    )
                    Spacer(Modifier.height(2.dp))
                    SongCardMenu(
                        inPlaylist,
                        onPlay,
                        onAddToPlaylist,
                        onRename,
                        onRemove,
                        onDelete,
                        onClip,
                        onShare,
                        onBackup,
                        onSyncLocal,
                        onCheckHealth = onCheckHealth,
                        audioSeparatePoints = audioSeparatePoints,
                        onVocalRemoval = onVocalRemoval,
                        batch = batch,
                        selectedInBatch = selectedInBatch,
                        onEnterSelection = onEnterSelection,
                        selectionMode = selectionMode,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The text column takes all width left after the icon column and its spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With fill = false, the title shrinks to ellipsize when space is short
                        // but never takes extra width. This keeps the badge directly after the
                        // title rather than pushed to the far edge.
                        Text(
                            text = song.displayTitle,
                            modifier = Modifier.weight(1f, fill = false),
                            color = if (playing) Color.White else textPrimary,
                            fontSize = 13.sp,
                            fontWeight = if (playing) FontWeight.Bold else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        health.badgeLabel?.let { label ->
                            Spacer(Modifier.width(5.dp))
                            CardHealthBadge(
                                label,
                                if (health == SongHealth.MISSING) dangerColor else Color(0xFFFFA726),
                            )
                        }
                    }
                    Spacer(Modifier.height(3.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // 副标题优先显示歌手，否则退回专辑
                        val subtitle = buildString {
                            // The album is used only when the artist is not shown, for example
                            // "未知歌手" with album display on gives the album name. If both are off
                            // or are placeholders, the subtitle stays empty.
                            if (store.listShowArtist && song.artist.isNotBlank() && song.artist != "未知歌手") {
                                append(song.artist)
                            } else if (store.listShowAlbum && song.album.isNotBlank() && song.album != "未知专辑") {
                                append(song.album)
                            }
                        }
                        // The spacer is tied to the subtitle, so an empty subtitle leaves no
                        // leading gap before the duration.
                        if (subtitle.isNotBlank()) {
                            Text(
                                text = subtitle,
                                modifier = Modifier.weight(1f, fill = false),
                                color = textSecondary,
                                fontSize = 10.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        if (store.listShowDuration) {
                            Text(
                                text = if (song.duration > 0L) formatDuration(song.duration) else "时长未知",
                                color = textSecondary,
                                fontSize = 10.sp,
                            )
                        }
                        if (store.listShowPlaylist && !playlistName.isNullOrBlank()) {
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = playlistName,
                                color = textHint,
                                fontSize = 9.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        if (isTrimmedPlayback(song)) {
                            Spacer(Modifier.width(4.dp))
                            Icon(
                                imageVector = Icons.Filled.ContentCut,
                                contentDescription = "已选取播放片段",
                                modifier = Modifier.size(10.dp),
                                tint = glowBlue,
                            )
                        }
                        PitchLabel(song.id)
                    }
                }
            }
        }
    }
}
