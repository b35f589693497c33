/*
 * Checks that the manifest's application class starts with an idle player controller, and that the
 * app name, the dark background color, the resource id of the name and the app theme all resolve
 * to the exact values asserted here.
 */
package com.veltetia.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun manifestApplicationAndPinnedResourcesResolve() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue("application is ${app.javaClass}", app is VeltetiaApp)
        assertTrue((app as VeltetiaApp).container.playerController.state.value.currentMediaId == null)
        assertEquals(0x7f0d001e, R.string.app_name)
        assertEquals("知予播放器", app.getString(R.string.app_name))
        assertEquals(0xFF101218.toInt(), app.getColor(R.color.bg_dark))
        val theme = app.resources.newTheme().apply { applyStyle(R.style.Theme_VeltetiaPlayer, true) }
        val a = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowNoTitle))
        // The lookup's default is false, so this passes only if the theme itself sets
        // windowNoTitle.
        assertEquals(true, a.getBoolean(0, false))
        a.recycle()
    }
}
