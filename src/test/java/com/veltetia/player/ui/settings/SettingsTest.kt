/*
 * Drives the settings screen and the update flow from the app's start, against a CloudStub whose
 * release list each test sets. The key tests bind F5 to the next-song action, press it, and then
 * restore the defaults. The update tests add a release before AppStart, so the check made at start
 * finds it. They then watch the dialog, the download and the handoff to the installer.
 */
package com.veltetia.player.ui.settings

import android.view.KeyEvent
import com.veltetia.player.AppStart
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.data.settings.RemoteShortcutKeys
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.data.settings.ShortcutAction
import com.veltetia.player.resetSingletons
import com.veltetia.stubs.cloud.AppRelease
import com.veltetia.stubs.cloud.CloudStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings screen and the update check, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication() as VeltetiaApp
    /**
     * Started and pointed at before any AppStart, so the update check at start reaches it.
     */
    private val stub = CloudStub(0).start().also { app.container.cloudClient.setBaseUrl(it.baseUrl) }
    private var start: AppStart? = null

    @After
    fun close() { start?.close(); stub.stop() }

    private fun press(s: AppStart, code: Int) {
        s.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // Only a key-down is sent; the idle lets the app act on it.
        s.idle(200)
    }

    @Test
    fun boundKeySkipsToTheNextSongAndResetRestoresTheDefaults() {
        val s = AppStart.granted("晴天", "夜曲").also { start = it }
        // Repeat-one keeps a song current until a key moves on (Robolectric's audio output plays a file at once);
        // 夜曲 comes first in its folder, so there is a next song.
        s.click("列表循环")
        s.click("随机播放")
        s.waitFor("单曲循环")
        s.click("夜曲")
        s.waitFor("playing") { s.model.playerState.value.currentMediaId != null }
        // Remembered so the next-song press can be seen to change it.
        val playing = s.model.playerState.value.currentMediaId

        s.click("设置")
        // The second argument chooses among the 添加 buttons by the action's ordinal, here NEXT's.
        s.click("添加", ShortcutAction.NEXT.ordinal)
        s.waitFor("请按键…")
        // While 请按键… is shown, the pressed key is bound rather than acted on.
        press(s, KeyEvent.KEYCODE_F5)
        assertTrue(KeyEvent.KEYCODE_F5 in SettingsStore.get(app).shortcutBindings[ShortcutAction.NEXT]!!)
        s.click("返回")
        press(s, KeyEvent.KEYCODE_F5)
        s.waitFor("the next song") { s.model.playerState.value.currentMediaId != playing }

        s.click("设置")
        s.click("恢复默认按键")
        assertEquals(RemoteShortcutKeys.defaults, SettingsStore.get(app).shortcutBindings)
        s.click("返回")
        val now = s.model.playerState.value.currentMediaId
        press(s, KeyEvent.KEYCODE_F5)
        // Under the defaults, F5 no longer moves to another song.
        assertEquals(now, s.model.playerState.value.currentMediaId)
    }

    @Test
    fun fadeTurnedOffIsKeptAfterARestart() {
        val s = AppStart.granted("晴天").also { start = it }
        s.click("设置")
        s.click("淡入淡出")
        // The setting must survive resetSingletons, which the test uses as a restart.
        resetSingletons()
        assertFalse(SettingsStore.get(app).fadeEnabled)
    }

    @Test
    fun newerVersionAtStartShowsTheDialogThatDownloadsAndHandsOverToTheInstaller() {
        stub.store.releases += AppRelease(5, "1.5.0", listOf("修复播放问题"))
        val s = AppStart.granted("晴天").also { start = it }
        s.click("立即更新")
        // The permission request went out as an activity too; the installer comes after it.
        s.waitFor("the installer") {
            // generateSequence drains every started activity until null; the permission request
            // comes first and the installer's APK intent after it.
            generateSequence { shadowOf(app).nextStartedActivity }.any { it.type == "application/vnd.android.package-archive" }
        }
        assertFalse(s.shown("立即更新"))
    }

    @Test
    fun aForcedUpdateWhoseDownloadFailsCanOnlyBeRetried() {
        // A minVersionCode equal to the release's version code makes this update forced.
        stub.store.releases += AppRelease(5, "1.5.0", listOf("修复播放问题"), minVersionCode = 5)
        val s = AppStart.granted("晴天").also { start = it }
        s.waitFor("立即更新")
        // With no releases left, the download gets HTTP 404.
        stub.store.releases.clear()
        s.click("立即更新")
        s.waitFor("下载失败（HTTP 404）")
        assertTrue(s.shown("重试"))
        assertFalse(s.shown("取消") || s.shown("关闭"))
    }

    @Test
    fun withNoNewerVersionNoDialogAndTheManualCheckSaysSo() {
        val s = AppStart.granted("晴天").also { start = it }
        // Gives the check made at start a second to show a dialog if it would.
        s.idle(1000)
        assertFalse(s.shown("立即更新"))
        s.click("设置")
        s.click("检查更新")
        s.waitFor("已是最新版本")
    }
}
