package com.veltetia.player

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.veltetia.player.data.settings.RemoteShortcutKeys
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.data.settings.ShortcutAction
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.theme.StarfieldBackground
import com.veltetia.player.ui.theme.VeltetiaTheme
import com.veltetia.player.ui.theme.bgDark

class MainActivity : ComponentActivity() {
    private var vm: AppViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm = ViewModelProvider(this).get(AppViewModel::class.java)
        enterImmersiveMode()
        setContent {
            VeltetiaTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = bgDark) {
                    StarfieldBackground {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .windowInsetsPadding(WindowInsets.safeDrawing),
                            contentAlignment = Alignment.TopStart
                        ) {
                            PermissionGate(vm!!)
                        }
                    }
                }
            }
        }
    }

    // 应用退出时兜底刷新播放状态
    override fun onStop() {
        // Flush before super.onStop so playback state is saved while the activity is still
        // stopping.
        vm?.flushPlaybackState()
        super.onStop()
    }

    private fun enterImmersiveMode() {
        // Content draws under the system bars; the safeDrawing padding on the Box keeps the UI
        // clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The system can show the bars again when focus is lost, so they are hidden again each
        // time focus returns.
        if (hasFocus) enterImmersiveMode()
    }

    /**
     * 全局拦截已绑定的快捷键，在任何焦点目标消费之前就处理。
     * 输入法正在接收文字时不劫持方向键。
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key events can arrive before onCreate assigns vm; those use default dispatch.
        if (vm == null) return super.dispatchKeyEvent(event)
        // 只处理首次按下；长按重复与抬起交给默认分发
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val store = SettingsStore.get(this)
            // 捕获态：把按下的键记录为快捷键，并提示返回的文字
            store.shortcutCapturing?.let {
                val label = store.captureShortcut(event.keyCode)
                if (label.isNotEmpty()) android.widget.Toast.makeText(this, label, android.widget.Toast.LENGTH_SHORT).show()
                return true
            }
            val code = event.keyCode
            val action = store.actionForShortcut(code)
            // 打字态不劫持方向键
            val suppressed = isTyping() && RemoteShortcutKeys.isDpadKey(code)
            // 媒体键在有歌曲时不劫持，放行给系统
            val mediaSuppressed = RemoteShortcutKeys.isMediaKey(code) && vm!!.playerState.value.currentMediaId != null
            if (action != null && !suppressed && !mediaSuppressed) {
                handleShortcut(action)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleShortcut(action: ShortcutAction) {
        when (action) {
            ShortcutAction.PREVIOUS -> vm!!.remotePrevious()
            ShortcutAction.NEXT -> vm!!.remoteNext()
            ShortcutAction.TOGGLE -> vm!!.remoteToggle()
            // Each press adjusts the volume by one step.
            ShortcutAction.VOLUME_UP -> vm!!.adjustVolumeBy(+1)
            ShortcutAction.VOLUME_DOWN -> vm!!.adjustVolumeBy(-1)
        }
    }

    private fun isTyping(): Boolean {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.isAcceptingText
    }
}
