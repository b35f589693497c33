package com.veltetia.player.ui.converter

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.veltetia.player.data.settings.SettingsStore

// 转换页 WebViewClient：经 WebViewAssetLoader 拦截资源请求；页面加载完后把已存的码率、
// 自动导入、输出到音乐文件夹设置推给 VeltetiaBridge.setSettings，并把页面的
// onConverterSetting 回调接到原生的 postConverterSetting 上。
class ConverterWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val appSettings: SettingsStore,
) : WebViewClient() {

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? =
        request?.url?.let { assetLoader.shouldInterceptRequest(it) }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (view == null) return
        // The settings go in as raw JavaScript literals, so booleans appear as true and false.
        view.evaluateJavascript(
            "javascript:VeltetiaBridge.setSettings(" +
                "${appSettings.converterKbps},${appSettings.converterAutoImport},${appSettings.converterOutputToMusicFolder})",
            null,
        )
        // The hook is installed only if VeltetiaNative exposes postConverterSetting. Keys and values
        // are sent as strings, and any error is ignored.
        view.evaluateJavascript(
            "javascript:(function(){try{var n=window.VeltetiaNative;if(!n||!n.postConverterSetting)return;" +
                "n.onConverterSetting=function(k,v){n.postConverterSetting(String(k),String(v));};}catch(e){}})()",
            null,
        )
    }
}
