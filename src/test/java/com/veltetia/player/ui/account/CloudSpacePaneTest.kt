package com.veltetia.player.ui.account

import com.veltetia.player.cloud.signUp
import android.content.ClipboardManager
import android.net.Uri
import com.veltetia.player.AppStart
import com.veltetia.player.VeltetiaApp
import com.veltetia.stubs.cloud.CloudStub
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The cloud space pane from the app's start (home's 乐空间 button), the app's CloudClient against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudSpacePaneTest {
    private val stub = CloudStub(0).start()
    private val app = RuntimeEnvironment.getApplication() as VeltetiaApp
    private val c = app.container.also { it.cloudClient.setBaseUrl(stub.baseUrl) }
    private var start: AppStart? = null

    @After
    fun stop() {
        start?.close()
        stub.stop()
    }

    private fun signUp(n: Int) = runBlocking { c.cloudClient.signUp(n) }

    /** The app started with 晴天 and 夜曲 in the playlist 晴夜, its cloud space opened. */
    private fun openSpace(): AppStart {
        val s = AppStart.granted("晴天", "夜曲").also { start = it }
        runBlocking {
            val pid = c.playlistRepository.createPlaylist("晴夜")
            c.playlistRepository.addSongs(pid, s.model.allSongs.value.sortedBy { it.title != "晴天" }.map { it.id })
        }
        s.click("乐空间")
        return s
    }

    /** What another phone starts from: no songs and no playlists. */
    private fun forget() = runBlocking {
        c.songRepository.removeRecords(c.songRepository.allSongs.first().map { it.id })
        c.playlistRepository.playlists.first().forEach { c.playlistRepository.deletePlaylist(it.id) }
    }

    private fun titles(name: String) = runBlocking {
        c.playlistRepository.playlists.first().firstOrNull { it.name == name }
            ?.let { p -> c.playlistRepository.playlistSongs(p.id).first().map { it.title } }
    }

    private fun message() = c.cloudClient.state.value.message

    @Test
    fun syncShareAndClaimFromAnotherAccount() {
        signUp(1)
        val s = openSpace()
        s.click("同步")
        s.click("开始")
        s.waitFor("《晴夜》已同步，可以生成分享链接了")
        s.click("分享")
        s.waitFor("the share") { s.model.shareResult.value != null }
        val url = s.model.shareResult.value!!.url
        s.waitFor("链接：$url")
        assertEquals(url, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        runBlocking { c.cloudClient.logout() }
        forget()
        signUp(2)
        s.type("分享码或链接", "NOPE1234")
        s.click("预览")
        s.waitFor("失败：分享码不存在或已失效")
        s.type("分享码或链接", url)
        s.click("预览")
        s.click("领取")
        s.waitFor("已领取《晴夜》并合并到本机")
        assertEquals(listOf("晴天", "夜曲"), titles("晴夜"))
    }

    @Test
    fun songSharedFromItsMenuOnTheHomeSaysItsCode() {
        signUp(1)
        val s = AppStart.granted("晴天").also { start = it }
        s.click("歌曲操作")
        s.click("分享")
        s.waitFor("the code") { ShadowToast.getTextOfLatestToast()?.startsWith("分享码：") == true }
        val link = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(ShadowToast.getTextOfLatestToast().contains(stub.store.shares.values.single().code))
        assertTrue(link.isNotBlank())
    }

    @Test
    fun pullOneSongThenExportAndImportAPackage() {
        signUp(1)
        val s = openSpace()
        s.click("备份")
        s.waitFor("列表「晴夜」已备份到云端")
        forget()
        s.click("读取云端曲库")
        s.click("晴天 - 歌手")
        s.click("拉取所选（1）")
        s.waitFor("已拉取 1 首歌曲到本机")
        assertEquals(listOf("晴天"), titles("晴夜"))

        val pkg = File(app.filesDir, "backup.zip")
        s.click("导出备份包")
        s.waitFor("the package") { message().startsWith("已打包") }
        s.pick(Uri.fromFile(pkg))
        assertTrue(pkg.length() > 0)
        forget()
        s.click("导入备份包")
        s.pick(Uri.fromFile(pkg))
        s.waitFor("备份已导入并合并到本机曲库")
        assertEquals(listOf("晴天"), titles("晴夜"))
    }
}
