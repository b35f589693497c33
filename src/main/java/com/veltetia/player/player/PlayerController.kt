/*
 * Relays playback commands to the player held by PlaybackService through a MediaController that
 * connects asynchronously; until it does, withPlayer parks each command in pending, and the
 * connect callback applies the current play mode, then replays them in order. Songs become media
 * items keyed by song id, trimmed ones with a clipping configuration, and queue keeps the
 * SongEntity list so a media id can be turned back into clip offsets. publish converts the
 * player's clip-relative position into file-absolute values and updates state and the three
 * single-value flows on each listener event and every 500 ms while playing.
 */
package com.veltetia.player.player

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 播放控制：通过 MediaController 连接 PlaybackService 的 MediaSession（绑定即启动服务），
 * 队列、播放模式、A-B 裁剪、变调、淡入淡出都经由它作用到服务持有的播放器上。
 *
 * 对外的位置/时长是歌曲文件内的绝对毫秒；裁剪歌曲在播放器里是从 A 点起算的片段。
 * 连接建立前的操作排队，连上后按顺序执行。
 */
class PlayerController(context: Context) {

    private val appContext = context.applicationContext
    private val settings = SettingsStore.get(appContext)
    /**
     * Main.immediate keeps pending, queue and the ticker on the main thread, where the connect
     * callback also runs; SupervisorJob stops one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val fade = FadeController(scope)

    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private var controller: MediaController? = null
    private val pending = mutableListOf<(Player) -> Unit>()

    /** 当前队列里的歌曲（与播放器的媒体项一一对应，按 mediaId 查找）。 */
    private var queue: List<SongEntity> = emptyList()

    /** 淡出进行中：此时再点播放/暂停视为恢复播放。 */
    private var pausing = false
    private var ticker: Job? = null

    /** 账户的音质档位（如 "pro"），由 setTierEntitlement 记录。 */
    var tier: String? = null
        private set

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Pitch is stored per song, so it is reapplied whenever the current item changes.
            if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) applyPitch(player)
            publish()
        }
    }

    init {
        val token = SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
        val future = MediaController.Builder(appContext, token).buildAsync()
        future.addListener({
            val c = runCatching { future.get() }.getOrNull() ?: return@addListener
            controller = c
            c.addListener(listener)
            // The mode from any earlier setMode goes in before the queued commands, so a queued
            // play starts under it.
            _state.value.playMode.applyTo(c)
            pending.forEach { it(c) }
            pending.clear()
            publish()
        }, ContextCompat.getMainExecutor(appContext))
    }

    fun play(songs: List<SongEntity>, index: Int, playlistId: Long?) {
        queue = songs
        _state.value = _state.value.copy(currentPlaylistId = playlistId)
        // C.TIME_UNSET starts at the item's default position, which for a clipped item is its A
        // point.
        withPlayer { p ->
            p.setMediaItems(songs.map(::itemOf), index, C.TIME_UNSET)
            p.prepare()
            start(p)
        }
    }

    /** 冷启动恢复队列与位置，不自动播放；已有队列（界面重建时服务仍在播放）则保留它。 */
    fun restore(queue: List<SongEntity>, index: Int, posMs: Long, playlistId: Long?) {
        if (this.queue.isNotEmpty()) return
        this.queue = queue
        _state.value = _state.value.copy(currentPlaylistId = playlistId)
        // The saved position is file-absolute while the item is clip-relative: posMs 95,000 with a
        // clip from 30,000 gives 65,000; a position before the A point clamps to 0.
        withPlayer { p ->
            p.setMediaItems(queue.map(::itemOf), index, (posMs - clipStart(queue[index])).coerceAtLeast(0L))
            p.prepare()
        }
    }

    /** 播放结束或空闲时按播放键会从头/重新准备播放（Util.handlePlayButtonAction）。 */
    fun togglePlay() = withPlayer { p ->
        if (!Util.shouldShowPlayButton(p) && !pausing) pause(p) else start(p)
    }

    fun next() = withPlayer { it.seekToNextMediaItem() }

    fun previous() = withPlayer { it.seekToPreviousMediaItem() }

    /** [positionMs] 为文件内绝对位置。 */
    fun seekTo(positionMs: Long) = withPlayer { p ->
        val start = songOf(p.currentMediaItem?.mediaId)?.let(::clipStart) ?: 0L
        // E.g. 40,000 ms in a clip from 30,000 seeks to 10,000 within the item.
        p.seekTo((positionMs - start).coerceAtLeast(0L))
    }

    fun setMode(mode: PlaybackMode) {
        // State changes at once, even before connection; the player gets the mode now or when
        // pending is drained.
        _state.value = _state.value.copy(playMode = mode)
        withPlayer { mode.applyTo(it) }
    }

    /** 歌曲的 A-B 区间保存后，替换队列中对应的媒体项使新区间生效。 */
    fun refreshClip(song: SongEntity) {
        queue = queue.map { if (it.id == song.id) song else it }
        withPlayer { p ->
            for (i in 0 until p.mediaItemCount) {
                // Not replaceMediaItem: an unclipped item would be updated in place, without the new bounds.
                if (p.getMediaItemAt(i).mediaId == song.id.toString()) {
                    // Inserting after and then removing leaves the new item at index i and the
                    // item count unchanged, so the loop range stays valid.
                    p.addMediaItem(i + 1, itemOf(song))
                    p.removeMediaItem(i)
                }
            }
            publish()
        }
    }

    fun setPitch(songId: Long, semitone: Int) {
        PitchStore.set(songId, semitone)
        // applyPitch reads the current item's stored semitone, so a change for another song takes
        // effect when that song becomes current.
        withPlayer(::applyPitch)
    }

    fun removeFromQueue(songId: Long) {
        queue = queue.filterNot { it.id == songId }
        // Walks backwards so each removal shifts only indices already visited.
        withPlayer { p ->
            for (i in p.mediaItemCount - 1 downTo 0) {
                if (p.getMediaItemAt(i).mediaId == songId.toString()) p.removeMediaItem(i)
            }
        }
    }

    fun setTierEntitlement(tier: String) {
        this.tier = tier
    }

    private fun withPlayer(block: (Player) -> Unit) {
        // Runs immediately once connected; otherwise the block waits in pending.
        controller?.let(block) ?: pending.add(block)
    }

    private fun start(p: Player) {
        pausing = false
        fade.cancel()
        // Restores full volume in case a cancelled fade left it lower, before
        // handlePlayButtonAction prepares an idle player or restarts an ended one.
        p.volume = 1f
        Util.handlePlayButtonAction(p)
        if (settings.fadeEnabled) fade.fadeIn(p)
    }

    private fun pause(p: Player) {
        if (!settings.fadeEnabled) {
            p.pause()
            return
        }
        // The pause waits for the fade's completion callback; pausing stays true until then.
        pausing = true
        fade.fadeOut(p) {
            pausing = false
            p.pause()
            // A resume from outside togglePlay (notification, headset) plays at full volume.
            p.volume = 1f
        }
    }

    private fun applyPitch(p: Player) {
        val id = p.currentMediaItem?.mediaId?.toLongOrNull() ?: return
        // Speed stays 1; only the pitch factor derived from the song's semitone changes.
        p.playbackParameters = PlaybackParameters(1f, PitchStore.pitchFactor(PitchStore.semitoneOf(id)))
    }

    private fun songOf(mediaId: String?): SongEntity? = queue.firstOrNull { it.id.toString() == mediaId }

    private fun clipOf(song: SongEntity) = ClipWindow.from(song.playStartMs, song.playEndMs, song.duration)

    private fun clipStart(song: SongEntity): Long = clipOf(song).let { if (it.isTrimmed) it.startMs else 0L }

    private fun itemOf(song: SongEntity): MediaItem {
        val clip = clipOf(song)
        val builder = MediaItem.Builder()
            .setMediaId(song.id.toString())
            .setUri(song.uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(song.displayTitle.ifBlank { song.title })
                    .setArtist(song.artist)
                    .setAlbumTitle(song.album)
                    .build()
            )
        if (clip.isTrimmed) {
            builder.setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(clip.startMs)
                    .setEndPositionMs(clip.endMs)
                    .build()
            )
        }
        return builder.build()
    }

    private fun publish() {
        val p = controller ?: return
        val id = p.currentMediaItem?.mediaId
        val clip = songOf(id)?.let(::clipOf)?.takeIf { it.isTrimmed }
        val start = clip?.startMs ?: 0L
        // E.g. a clip from 30,000 with player position 12,000 publishes 42,000.
        val position = start + p.currentPosition
        // The song's own duration covers the whole file; without it, the clip-relative player
        // duration is shifted by the clip start, and an unknown duration publishes 0.
        val duration = songOf(id)?.duration?.takeIf { it > 0 }
            ?: p.duration.takeIf { it != C.TIME_UNSET }?.plus(start) ?: 0L
        _state.value = _state.value.copy(
            connected = true,
            isPlaying = p.isPlaying,
            currentMediaId = id,
            positionMs = position,
            durationMs = duration,
            clipStartMs = start,
            clipEndMs = clip?.endMs ?: -1L,
        )
        _positionMs.value = position
        _durationMs.value = duration
        _isPlaying.value = p.isPlaying
        // Listener events do not fire as the position advances, so a ticker republishes every
        // TICK_MS while playing; at most one runs, and it is cancelled once playback stops.
        if (p.isPlaying && ticker?.isActive != true) {
            ticker = scope.launch {
                while (isActive) {
                    delay(TICK_MS)
                    publish()
                }
            }
        } else if (!p.isPlaying) {
            ticker?.cancel()
            ticker = null
        }
    }

    private companion object {
        const val TICK_MS = 500L
    }
}
