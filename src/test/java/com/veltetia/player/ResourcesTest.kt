package com.veltetia.player

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Until AppContainer compiles, VeltetiaApp is left out of the build; a plain Application stands in.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun pinnedResourcesResolveByTheirGivenIds() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(0x7f0d001e, R.string.app_name)
        assertEquals("知予播放器", context.getString(R.string.app_name))
        assertEquals(0xFF101218.toInt(), context.getColor(R.color.bg_dark))
        val theme = context.resources.newTheme().apply { applyStyle(R.style.Theme_VeltetiaPlayer, true) }
        val a = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowNoTitle))
        assertEquals(true, a.getBoolean(0, false))
        a.recycle()
    }
}
