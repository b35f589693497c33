/*
 * Runs UpdateManager end to end under Robolectric, through the app container's CloudClient,
 * against a CloudStub that answers over HTTP. Each test first publishes releases into the stub's
 * in-memory store. It then calls check, and uses the UpdateInfo that check returns for downloadApk
 * and installApk. The first test follows the whole path: it checks for an update, downloads the
 * file with progress, and launches the installer intent, whose content URI is read back. The
 * second test covers the version cases that give no update or a forced update, and a download that
 * fails.
 */
package com.veltetia.player.update

import android.content.Intent
import com.veltetia.player.VeltetiaApp
import com.veltetia.stubs.cloud.AppRelease
import com.veltetia.stubs.cloud.CloudStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** UpdateManager through the app's CloudClient (AppContainer) against the stand-in over HTTP. */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication() as VeltetiaApp
    /**
     * The stub starts when the test instance is built, and the client is pointed at its baseUrl
     * before any call. JUnit creates a new instance for each test, so every test gets its own stub
     * with an empty store.
     */
    private val stub = CloudStub(0).start().also { app.container.cloudClient.setBaseUrl(it.baseUrl) }
    /**
     * These numbers drive the cases below: versionCode 5 and minVersionCode 3. check(4) has an
     * update that is not forced, check(5) has no update, and check(2) is below the minimum, so the
     * update is forced.
     */
    private val release = AppRelease(5, "1.5.0", listOf("修复播放问题", "新增设置页"), minVersionCode = 3)

    @After
    fun stop() = stub.stop()

    @Test
    fun newerVersionDownloadsWithProgressAndGoesToTheInstaller(): Unit = runBlocking {
        stub.store.releases += release
        val info = UpdateManager.check(4)
        assertTrue(info.hasUpdate)
        assertFalse(info.forceUpdate)
        assertEquals("1.5.0", info.versionName)
        assertEquals(listOf("修复播放问题", "新增设置页"), info.changelog)

        val seen = mutableListOf<Int>()
        val file = UpdateManager.downloadApk(app, info) { seen += it }
        assertArrayEquals(release.file, file.readBytes())
        // If the sorted list equals the recorded list, the progress values never went backwards.
        assertEquals(seen.sorted(), seen)
        assertEquals(100, seen.last())

        UpdateManager.installApk(app, file)
        // Robolectric's shadow records the intent passed to startActivity, so installApk can be
        // inspected without launching anything.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.veltetia.player.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI is read back through the content resolver, which proves the FileProvider URI
        // resolves to the downloaded bytes.
        assertArrayEquals(release.file, app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun noNewerVersionIsNoUpdateAndTooOldMustUpdate(): Unit = runBlocking {
        // No release has been published yet, so even version code 1 gets no update.
        assertFalse(UpdateManager.check(1).hasUpdate)
        stub.store.releases += release
        assertFalse(UpdateManager.check(5).hasUpdate)
        val forced = UpdateManager.check(2)
        assertTrue(forced.forceUpdate)

        // The file is gone by the time the download starts: it fails with a message the dialog shows.
        stub.store.releases.clear()
        val failed = runCatching { UpdateManager.downloadApk(app, forced) {} }.exceptionOrNull()
        assertEquals("下载失败（HTTP 404）", failed?.message)
    }
}
