package com.veltetia.player.ui.converter

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import org.json.JSONObject

// 把选择器拿到的 URI 依次读成 (名称, 大小, base64 数据)，记下来源后交给 VeltetiaBridge.addFile；
// 读不到的 URI 跳过，全部处理完后调用 start()。
internal suspend fun pickFilesToBridge(
    uris: List<Uri>,
    context: Context,
    bridge: ConverterJsInterface,
    webView: WebView,
) {
    for (uri in uris) {
        readUriAsBase64(context, uri)?.let { (name, size, b64) ->
            bridge.rememberSource(name, uri)
            // quote escapes the text and adds the surrounding quotes, giving a valid JavaScript
            // string literal.
            val n = JSONObject.quote(name)
            val d = JSONObject.quote(b64)
            webView.evaluateJavascript("javascript:VeltetiaBridge.addFile($n, $size, $d)", null)
        }
    }
    // start() still runs when the list is empty or every URI was skipped.
    webView.evaluateJavascript("javascript:VeltetiaBridge.start()", null)
}
