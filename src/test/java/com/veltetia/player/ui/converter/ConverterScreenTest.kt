package com.veltetia.player.ui.converter

import com.veltetia.player.cloud.signUp
import android.os.Environment
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.veltetia.player.AppStart
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.stubs.cloud.CloudStub
import com.veltetia.stubs.cloud.now
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The converter from the app's start (home's 转换 button) behind the cloud stand-in's access check. Robolectric runs no
 * JavaScript: the tests call the bridge the screen hands its WebView (VeltetiaNative) as converter-app.html does.
 */
@RunWith(RobolectricTestRunner::class)
class ConverterScreenTest {
    private val stub = CloudStub(0).start()
    private val app = RuntimeEnvironment.getApplication() as VeltetiaApp
    private val c = app.container.also { it.cloudClient.setBaseUrl(stub.baseUrl) }
    private var start: AppStart? = null

    @After
    fun stop() {
        start?.close()
        stub.stop()
    }

    /** A signed-in account; [paid] is what only test code may grant. */
    private fun signUp(paid: Boolean) {
        runBlocking { c.cloudClient.signUp() }
        if (paid) stub.store.accounts.single().memberUntil = now() + 3600
    }

    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps 转换 and returns the converter's WebView and the bridge the page talks to. */
    private fun openConverter(s: AppStart): Pair<WebView, ConverterJsInterface> {
        s.click("转换")
        s.waitFor("格式转换")
        val wv = webViews(s.activity.window.decorView).single()
        return wv to shadowOf(wv).getJavascriptInterface("VeltetiaNative") as ConverterJsInterface
    }

    /** 10.4 s of constant 32 kbps MP3 frames (header only, silent), as the page's encoder hands them back. */
    private fun mp3(): ByteArray = ByteArray(104 * 400).also { b ->
        for (f in 0 until 400) { b[f * 104] = -1; b[f * 104 + 1] = -5; b[f * 104 + 2] = 0x10 }
    }

    @Test
    fun freeAccountIsRefused() {
        signUp(paid = false)
        val s = AppStart.granted("晴天").also { start = it }
        s.click("转换")
        s.waitFor("转换需要会员")
        assertTrue(s.shown("该功能需要开通会员"))
        assertFalse(s.shown("格式转换"))

        // With the server out of reach the check cannot pass either.
        s.click("知道了")
        stub.stop()
        s.click("转换")
        s.waitFor("无法确认会员状态，请检查网络后重试")
        assertFalse(s.shown("格式转换"))
    }

    @Test
    fun convertedMp3IsWrittenImportedAndAddedToAPlaylist() {
        signUp(paid = true)
        val s = AppStart.granted("晴天").also { start = it }
        runBlocking { c.playlistRepository.createPlaylist("转换所得") }
        val (_, page) = openConverter(s)
        val bytes = mp3()
        page.onComplete("晚风.wav", Base64.encodeToString(bytes, Base64.NO_WRAP), "晚风", "歌手", "专辑", "")
        s.waitFor("the import") { s.model.allSongs.value.any { it.title == "晚风" } }
        assertEquals(bytes.size.toLong(), File(Environment.getExternalStorageDirectory(), "Music/知予转换/晚风.mp3").length())

        page.addToPlaylist("晚风.wav", "晚风", "歌手", "专辑")
        s.waitFor("将「晚风」添加到")
        s.click("转换所得")
        s.waitFor("the song in the playlist") {
            runBlocking {
                val pl = c.playlistRepository.playlists.first().single { it.name == "转换所得" }
                c.playlistRepository.playlistSongs(pl.id).first().map { it.title } == listOf("晚风")
            }
        }
    }

    @Test
    fun aConvertedFileNotImportedIsNotTakenForItsSourceOfTheSameTitle() {
        signUp(paid = true)
        SettingsStore.get(app).converterAutoImport = false
        val s = AppStart.granted("晚风").also { start = it }
        val (_, page) = openConverter(s)
        page.onComplete("晚风.wav", Base64.encodeToString(mp3(), Base64.NO_WRAP), "晚风", "歌手", "专辑", "")
        s.waitFor("the written file") { ShadowToast.getTextOfLatestToast() == "转换完成：晚风.mp3" }
        page.addToPlaylist("晚风.wav", "晚风", "歌手", "专辑")
        s.waitFor("the retry toast") { ShadowToast.getTextOfLatestToast() == "歌曲还在处理，请稍后再试" }
        assertFalse(s.shown("将「晚风」添加到"))
    }

    @Test
    fun errorIsShownAndSettingsAndHistorySurviveARestart() {
        signUp(paid = true)
        var s = AppStart.granted("晴天").also { start = it }
        var page = openConverter(s).second
        page.onError("坏.flac", "无法解码")
        s.idle()
        assertEquals("转换失败：无法解码", ShadowToast.getTextOfLatestToast())
        page.onConverterSetting("kbps", "192")
        s.waitFor("the history") { "坏.flac" in page.readHistoryJson() }

        // The app's activity ends and starts again (under Robolectric the process and its app stay): a new screen and bridge.
        s.controller.pause().stop().destroy()
        s = AppStart().also { start = it }
        val (wv, again) = openConverter(s)
        assertEquals(192, SettingsStore.get(app).converterKbps)
        again.requestHistory()
        s.idle()
        val history = shadowOf(wv).lastEvaluatedJavascript
        assertTrue(history, history.startsWith("javascript:VeltetiaBridge.setHistory(") && "坏.flac" in history && "无法解码" in history)
    }
}
