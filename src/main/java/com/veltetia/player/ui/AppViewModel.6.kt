package com.veltetia.player.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import com.veltetia.player.player.PlayerController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val songRepo = SongRepository(application)
    private val playlistRepo = PlaylistRepository(application)
    private val cloudClient = CloudClient(application)
    val player = PlayerController(application)

    fun savePlaybackClip(songId: Long, startMs: Long, endMs: Long, fileDurationMs: Long): Job =
        viewModelScope.launch {
            songRepo.setPlaybackClip(songId, startMs, endMs, fileDurationMs)
            // The song is re-read after saving so the player applies the stored clip; if the song
            // is gone, playback is left unchanged.
            songRepo.findById(songId)?.let { player.refreshClip(it) }
        }

    fun setSongPitch(songId: Long, semitone: Int) {
        player.setPitch(songId, semitone)
    }

    fun attachLyrics(songId: Long, uri: Uri): Job =
        viewModelScope.launch {
            try {
                // Persisting the grant keeps the URI readable after restart; a failure is ignored,
                // so the URI is stored even without a lasting permission.
                getApplication<Application>().contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: Throwable) {}
            songRepo.attachLyrics(songId, uri.toString())
        }

    fun deleteExternalSong(songId: Long): Job =
        viewModelScope.launch {
            // The queue entry is dropped before the record is deleted, so the player never holds a
            // song the repository no longer has.
            player.removeFromQueue(songId)
            songRepo.deleteExternal(songId)
        }

    /** 音频文件删除后：仅从播放队列移除。 */
    fun onSongFileDeleted(songId: Long) {
        player.removeFromQueue(songId)
    }

    fun setPlaylistSort(id: Long, sortType: Int): Job =
        viewModelScope.launch { playlistRepo.setSortType(id, sortType) }

    // ---- Cloud ----

    fun requestCloudCode(
        email: String,
        purpose: String = "register",
        phone: String = "",
    ): Job =
        viewModelScope.launch {
            try {
                val dev = cloudClient.requestCode(email, purpose, phone)
                // A non-null result is shown to the user as the code; null means it went by email.
                cloudClient.setMessage(dev?.let { "开发测试验证码：$it" }
                    ?: "验证码已发送，请查收邮箱")
            } catch (e: Throwable) {
                cloudClient.setMessage("失败：${cloudClient.userMessage(e)}")
            }
        }

    fun loginCloud(phone: String, password: String): Job =
        viewModelScope.launch {
            try {
                cloudClient.login(phone, password)
                cloudClient.setMessage("登录成功")
            } catch (e: Throwable) {
                cloudClient.setMessage("失败：${cloudClient.userMessage(e)}")
            }
        }
}
