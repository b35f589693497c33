package com.veltetia.player

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.veltetia.player.data.FakeMediaProvider
import com.veltetia.player.ui.AppViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import kotlinx.coroutines.CancellationException
import java.time.Duration

/**
 * The app's start as a user opens it: Robolectric creates the application and MainActivity, and [grant] presses the
 * permission screen's button and grants what it asks for. The screen is read and driven through the Compose semantics
 * tree of every window (dialogs and popups are windows of their own).
 */
@OptIn(InternalComposeUiApi::class)
class AppStart(landscape: Boolean = false) {
    val app = RuntimeEnvironment.getApplication() as VeltetiaApp
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        // The starfield animates for ever, and Robolectric's frames come at once: as Compose's own test rule does, the
        // windows' recomposers end infinite animations, so the looper can be idle.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }
        RuntimeEnvironment.setQualifiers(if (landscape) "w891dp-h411dp-land" else "w411dp-h891dp-port")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(200)
    }

    /** The ViewModel MainActivity built. */
    val model: AppViewModel get() = androidx.lifecycle.ViewModelProvider(activity)[AppViewModel::class.java]

    fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private object NoInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no infinite animations")
    }

    /** Presses the permission screen's button and grants every permission it asked for, as the user does. */
    fun grant(): Array<String> {
        click("授予权限并扫描音乐")
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle(200)
        return asked.requestedPermissions
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Nodes of every window, the last opened window last; laid out first, as a frame would before it is drawn. */
    fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots)
        .onEach { it.measureAndLayoutForTest() }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.labels() }

    fun shown(text: String) = nodes().any { text in it.labels() }

    /** Moves the clock on until [done] holds (work on Dispatchers.IO runs meanwhile in real time). */
    fun waitFor(what: String, done: () -> Boolean) {
        // Up to 20 s of the clock and at least 15 s of real time, for a busy machine.
        val until = System.nanoTime() + 15_000_000_000
        var step = 0
        while (step++ < 200 || System.nanoTime() < until) {
            // Once it holds, one more turn of the looper lets the screen catch up with the state.
            if (done()) return idle()
            idle(if (step <= 200) 100 else 10)
            Thread.sleep(10)
        }
        if (!done()) error("no $what; on screen: ${texts()}")
    }

    fun waitFor(text: String) = waitFor(text) { shown(text) }

    /** The last node with [action] labelled [text], else the last whose label starts with it. */
    private fun node(text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>) =
        nodes().let { all ->
            all.lastOrNull { text in it.labels() && action in it.config }
                ?: all.last { it.labels().any { l -> l.startsWith(text) } && action in it.config }
        }

    /** Clicks the last clickable node labelled [text], or the [nth] (from 0) of them. */
    fun click(text: String, nth: Int = -1) {
        waitFor(text) { nodes().any { text in it.labels() && SemanticsActions.OnClick in it.config } }
        val matches = nodes().filter { text in it.labels() && SemanticsActions.OnClick in it.config }
        (if (nth < 0) matches.last() else matches[nth]).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun longClick(text: String) {
        waitFor(text) { nodes().any { text in it.labels() && SemanticsActions.OnLongClick in it.config } }
        nodes().last { text in it.labels() && SemanticsActions.OnLongClick in it.config }.config[SemanticsActions.OnLongClick].action!!()
        idle()
    }

    /** Clicks the [text] button inside the node that shows [outer] (a song's menu button on its card). */
    fun clickIn(outer: String, text: String) {
        fun SemanticsNode.inner(): SemanticsNode? = children.firstOrNull { text in it.labels() && SemanticsActions.OnClick in it.config }
            ?: children.firstNotNullOfOrNull { it.inner() }
        waitFor("$text in $outer") { nodes().any { outer in it.labels() && it.inner() != null } }
        nodes().last { outer in it.labels() && it.inner() != null }.inner()!!.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Drags, with a finger, the [handle] that lies inside the node showing [outer] onto the node showing [onto]. */
    fun drag(outer: String, handle: String, onto: String, steps: Int = 10) {
        waitFor(outer)
        val root = WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots).last { r ->
            r.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).any { outer in it.labels() } }
        fun box(text: String) = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).last { text in it.labels() }.boundsInWindow
        val at = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .first { handle in it.labels() && box(outer).contains(it.boundsInWindow.center) }.boundsInWindow.center
        val by = box(onto).center - box(outer).center
        touch((0..steps).map { at + by * (it.toFloat() / steps) } + (at + by))
    }

    /** Answers the document picker the app opened last with [uri], as the user picking it. */
    fun pick(uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** Types into the field whose label starts with [label]. */
    fun type(label: String, value: String) {
        node(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Where the node labelled [text] stands in the window, in pixels. */
    fun bounds(text: String): Rect {
        waitFor(text)
        return nodes().last { text in it.labels() }.boundsInWindow
    }

    /** One finger on the activity's window: down at the first point, moved through the rest, up at the last. */
    fun touch(points: List<Offset>) {
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(t, t + i * 20L, action, p.x, p.y, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
            idle(20)
        }
        idle()
    }

    /** Draws the activity's window (needs @GraphicsMode(NATIVE)) into [file]. */
    fun screenshot(file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** The app started in the given orientation with [titles] on the device, the permission granted, the songs shown. */
        fun granted(vararg titles: String, landscape: Boolean = false): AppStart {
            seedMediaStore(*titles)
            return AppStart(landscape).apply {
                grant()
                titles.forEach { waitFor(it) }
                // The screen and the ViewModel's song list collect the library apart: wait for both.
                waitFor("the songs in the ViewModel") { model.allSongs.value.size >= titles.size }
            }
        }
    }

    fun close() {
        controller.pause().stop().destroy()
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
    }
}

/** Puts 12-second WAV songs named [titles] into a test MediaStore, their files under the app's files/Music ("a/x": song x in Music/a). */
fun seedMediaStore(vararg titles: String): List<File> {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
    return titles.map { title ->
        writeWav(File(app.filesDir, "Music/$title.wav"), 12_000, rate = 4000).also { f ->
            app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("title", title.substringAfterLast('/')); put("artist", "歌手"); put("album", "专辑"); put("duration", 12_000); put("album_id", 1)
                put("date_added", 100); put("_data", f.path); put("is_music", 1)
            })
        }
    }
}
