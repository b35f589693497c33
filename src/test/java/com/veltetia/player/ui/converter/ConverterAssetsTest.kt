/*
 * Checks that the asset loader serves converter-app.html at the appassets host, and that the first
 * script the page references is served too and begins with the lamejs function.
 */
package com.veltetia.player.ui.converter

import android.net.Uri
import androidx.webkit.WebViewAssetLoader
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ConverterAssetsTest {
    @Test
    fun pageAndItsMp3EncoderAreServedAsConverterScreenLoadsThem() {
        // The same loader ConverterScreen builds for its WebView.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(RuntimeEnvironment.getApplication()))
            .build()
        // shouldInterceptRequest gives null when no asset matches the path; the assertion then
        // names that path.
        fun get(path: String) = loader.shouldInterceptRequest(Uri.parse("https://appassets.androidplatform.net/$path"))
            .let { assertNotNull(path, it); it!!.data.bufferedReader().readText() }
        val page = get("converter-app.html")
        // Only the first script tag's src is checked.
        val script = Regex("<script src=\"([^\"]+)\"").find(page)!!.groupValues[1]
        assertTrue(get(script).startsWith("function lamejs()"))
    }
}
