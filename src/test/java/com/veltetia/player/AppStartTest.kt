package com.veltetia.player

import android.Manifest
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start (README "Start"): MainActivity as a user opens it, the permission granted with the permission
 * screen's button, in portrait and in landscape. Prints the texts on screen and writes target/start-<orientation>.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private var start: AppStart? = null

    @After
    fun close() { start?.close() }

    private fun startAndGrant(landscape: Boolean): AppStart {
        seedMediaStore("晴天", "夜曲")
        val s = AppStart(landscape).also { start = it }
        // Before the grant: the permission screen, and its button asks for the audio permission.
        assertTrue(s.shown("知予播放器需要读取本机音乐"))
        assertFalse(s.shown("全部歌曲"))
        assertTrue(Manifest.permission.READ_MEDIA_AUDIO in s.grant())
        // After it: the home, with the library rescanned.
        s.waitFor("晴天")
        s.waitFor("夜曲")
        val name = if (landscape) "landscape" else "portrait"
        s.screenshot(File("target/start-$name.png"))
        println("START $name: ${s.texts()}")
        return s
    }

    @Test
    fun portraitStartShowsTheHomeWithThePlaylistRow() {
        val s = startAndGrant(landscape = false)
        assertTrue(s.shown("知予播放器"))
        assertTrue(s.shown("全部歌曲"))
        assertTrue(s.shown("乐空间"))
        assertFalse(s.shown("折叠播放列表栏"))
    }

    @Test
    fun landscapeStartShowsTheHomeWithTheSidebar() {
        val s = startAndGrant(landscape = true)
        assertTrue(s.shown("折叠播放列表栏"))
        assertTrue(s.shown("全部歌曲"))
        assertTrue(s.shown("云空间"))
    }
}
