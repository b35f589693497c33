package com.veltetia.player.ui.ai

import com.veltetia.player.cloud.signUp
import com.veltetia.player.AppStart
import com.veltetia.stubs.cloud.CloudStub
import com.veltetia.stubs.cloud.LedgerEntry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** AI creation from the app's start (home → 创建) against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiTest {
    private val stub = CloudStub(0).start()
    private val starts = mutableListOf<AppStart>()

    @After
    fun stop() {
        starts.forEach { it.close() }
        stub.stop()
    }

    /** The app started with one song, signed in (through the app's client) with [points] granted by the test. */
    private fun signedIn(points: Int): AppStart {
        val s = AppStart.granted("晴天").also { starts += it }
        val client = s.app.container.cloudClient.apply { setBaseUrl(stub.baseUrl) }
        runBlocking { client.signUp(9) }
        if (points > 0) stub.store.accounts.single().ledger += LedgerEntry(points, "grant", "测试发放")
        return s
    }

    private fun AppStart.quoteSongCreate() {
        click("创建")
        click("AI 作曲")
        type("描述", "夏日海边")
        click("获取报价")
        waitFor("本次需要 50 积分（预计 1 首）")
    }

    /**
     * Submits the quoted request while nothing listens at the server's address, so it goes unanswered and stays saved;
     * then points the client back at the stand-in.
     */
    private fun AppStart.submitUnanswered() {
        app.container.cloudClient.setBaseUrl("http://127.0.0.1:1")
        click("提交生成")
        waitFor("无法连接云端，请检查网络或服务器地址")
        app.container.cloudClient.setBaseUrl(stub.baseUrl)
    }

    @Test
    fun withoutPointsSubmittingAndVocalRemovalSayPointsAreShort() {
        val s = signedIn(0)
        s.quoteSongCreate()
        s.click("提交生成")
        s.waitFor("积分不足：当前 0 积分，本次需要 50 积分")
        assertTrue(stub.store.aiTasks.isEmpty())

        s.click("返回")
        s.click("返回")
        s.click("歌曲操作")
        s.click("人声消除（生成伴奏）· 20 积分")
        s.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "积分不足：当前 0 积分，本次需要 20 积分" }
    }

    @Test
    fun succeededTrackIsImportedIntoANewPlaylistAndPlays() {
        val s = signedIn(100)
        s.quoteSongCreate()
        s.click("提交生成")
        s.click("已完成")
        s.click("导入到播放列表")
        s.click("＋ 新建播放列表")
        s.click("创建并加入")
        s.waitFor("已导入并加入「AI 创作」")
        assertEquals(50, stub.store.accounts.single().points)

        s.click("返回")
        s.click("返回")
        s.click("AI 创作")
        s.click("AI 作曲 · 夏日海边")
        s.waitFor("playback") { s.model.player.isPlaying.value }
        val song = s.model.allSongs.value.single { it.title == "AI 作曲 · 夏日海边" }
        assertEquals(song.id.toString(), s.model.playerState.value.currentMediaId)
        assertEquals("知予 AI" to "AI 生成", song.artist to song.album)
    }

    @Test
    fun aNewRequestAfterAnUnansweredOneIsSentInItsPlace() {
        val s = signedIn(100)
        s.quoteSongCreate()
        s.submitUnanswered()

        // Another description: a new quote, so a new request.
        s.type("描述", "冬日雪山")
        s.click("获取报价")
        s.waitFor("本次需要 50 积分（预计 1 首）")
        s.click("提交生成")
        s.waitFor("已完成")
        assertTrue(stub.store.aiTasks.values.single().input.toString().contains("冬日雪山"))
    }

    @Test
    fun requestWithoutAnAnswerIsResentWhenTheViewModelIsBuiltAgain() {
        val s = signedIn(100)
        s.quoteSongCreate()
        s.submitUnanswered()
        assertTrue(stub.store.aiTasks.isEmpty())

        // The app opened again: a new activity, so a new AiViewModel.
        s.close()
        starts.remove(s)
        val again = AppStart().also { starts += it }
        again.click("创建")
        again.waitFor("已完成")
        assertEquals(1, stub.store.aiTasks.size)
    }
}
