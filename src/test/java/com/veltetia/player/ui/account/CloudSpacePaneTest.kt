package com.veltetia.player.ui.account

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.resetSingletons
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.theme.VeltetiaTheme
import com.veltetia.player.writeWav
import com.veltetia.stubs.cloud.CloudStub
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The cloud space pane driven by taps, with the app's AppViewModel against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudSpacePaneTest {
    private val stub = CloudStub(0).start()
    private val app = RuntimeEnvironment.getApplication() as VeltetiaApp
    private val c = app.container.also { it.cloudClient.setBaseUrl(stub.baseUrl) }
    private val vm = AppViewModel(app)
    private var accountOpened = false
    private lateinit var activity: ComponentActivity

    @After
    fun stop() {
        stub.stop()
        resetSingletons()
    }

    private fun show() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { VeltetiaTheme { CloudSpacePane(vm, {}, { accountOpened = true }) } }
    }

    private fun signUp(n: Int) = runBlocking {
        val code = c.cloudClient.requestCode("u$n@example.com", "register", "1380000000$n")!!
        c.cloudClient.register("1380000000$n", "secret12", "u$n@example.com", code)
    }

    /** Songs of real WAV files in a new playlist named after them. */
    private fun playlistOf(vararg names: String): Pair<Long, List<SongEntity>> = runBlocking {
        val ids = names.mapIndexed { i, n ->
            val f = writeWav(File(app.filesDir, "music/$n.wav"), 300, 300.0 + 100 * i)
            c.songRepository.upsertExternal(SongEntity(mediaStoreId = n.hashCode().toLong(), title = n, displayTitle = n,
                artist = "a", album = "b", duration = 300, uri = Uri.fromFile(f).toString(), albumId = 0, dateAdded = 0, dataPath = f.path))
        }
        val pid = c.playlistRepository.createPlaylist(names.joinToString(""))
        c.playlistRepository.addSongs(pid, ids)
        pid to c.playlistRepository.playlistSongs(pid).first()
    }

    /** What another phone starts from: none of these songs and playlists. */
    private fun forget(songs: List<SongEntity>, playlistId: Long) = runBlocking {
        c.songRepository.removeRecords(songs.map { it.id })
        c.playlistRepository.deletePlaylist(playlistId)
    }

    private fun titles(name: String) = runBlocking {
        c.playlistRepository.playlists.first().firstOrNull { it.name == name }
            ?.let { p -> c.playlistRepository.playlistSongs(p.id).first().map { it.title } }
    }

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /** Nodes of every window (dialogs are windows of their own), last window last. */
    private fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews.mapNotNull(::composeRoot)
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun shown(text: String) = nodes().any { n -> n.labels().any { it.startsWith(text) } }

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        error("no $what; on screen: ${nodes().flatMap { it.labels() }}")
    }

    private fun click(text: String) {
        waitFor(text) { nodes().any { text in it.labels() && SemanticsActions.OnClick in it.config } }
        nodes().last { text in it.labels() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(label: String, value: String) {
        nodes().first { SemanticsActions.SetText in it.config && label in it.labels() }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the document picker the pane opened with [uri]. */
    private fun pick(uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun syncShareAndClaimFromAnotherAccount() {
        val (pid, songs) = playlistOf("甲", "乙")
        show()
        click("登录")
        assertTrue(accountOpened)

        signUp(1)
        click("同步")
        click("开始")
        waitFor("the sync") { shown("《甲乙》已同步") }
        click("分享")
        waitFor("the share") { shown("链接：") }
        val url = vm.shareResult.value!!.url
        assertEquals(url, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        runBlocking { c.cloudClient.logout() }
        forget(songs, pid)
        signUp(2)
        type("分享码或链接", "NOPE1234")
        click("预览")
        waitFor("the error") { shown("失败：分享码不存在或已失效") }
        type("分享码或链接", url)
        click("预览")
        click("领取")
        waitFor("the claim") { shown("已领取《甲乙》") }
        assertEquals(listOf("甲", "乙"), titles("甲乙"))
    }

    @Test
    fun pullOneSongThenExportAndImportAPackage() {
        val (pid, songs) = playlistOf("甲", "乙")
        signUp(1)
        show()
        click("备份")
        waitFor("the backup") { shown("列表「甲乙」已备份到云端") }
        forget(songs, pid)
        click("读取云端曲库")
        click("乙 - a")
        click("拉取所选（1）")
        waitFor("the pull") { shown("已拉取 1 首歌曲到本机") }
        assertEquals(listOf("乙"), titles("甲乙"))

        val pkg = File(app.filesDir, "backup.zip")
        click("导出备份包")
        waitFor("the save picker") { shown("已打包") }
        pick(Uri.fromFile(pkg))
        assertTrue(pkg.length() > 0)
        runBlocking { c.playlistRepository.playlists.first().single().id }.let { forget(runBlocking { c.playlistRepository.playlistSongs(it).first() }, it) }
        click("导入备份包")
        pick(Uri.fromFile(pkg))
        waitFor("the import") { shown("备份已导入") }
        assertEquals(listOf("乙"), titles("甲乙"))
    }
}
