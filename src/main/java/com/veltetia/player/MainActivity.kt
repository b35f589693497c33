/*
 * Hosts the player's single screen. The activity gets one AppViewModel, hides the system bars, and
 * shows a permission gate that switches to MainScreen once audio access is granted. Key presses
 * are caught in dispatchKeyEvent before focus handling. There the settings store either records a
 * new shortcut or maps the key to a player action on the view model.
 */
package com.veltetia.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veltetia.player.data.settings.RemoteShortcutKeys
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.data.settings.ShortcutAction
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.MainScreen
import com.veltetia.player.ui.theme.StarfieldBackground
import com.veltetia.player.ui.theme.TextSecondary
import com.veltetia.player.ui.theme.VeltetiaTheme
import com.veltetia.player.ui.theme.bgDark

/** 读取本机音频所需的权限：Android 13+ 为 READ_MEDIA_AUDIO，旧版本为 READ_EXTERNAL_STORAGE。 */
private fun audioPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.READ_MEDIA_AUDIO
    else Manifest.permission.READ_EXTERNAL_STORAGE

/**
 * Shows MainScreen when the audio permission is held; otherwise shows an explanation with a button
 * that opens the system permission dialog.
 */
@Composable
private fun PermissionGate(model: AppViewModel = viewModel()) {
    val context = LocalContext.current
    // Checked when first composed and kept by remember, so after that it changes only through the
    // launcher callback below.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, audioPermission()) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The result map is keyed by permission, and only the audio entry decides the gate, so a
    // denied notification permission still opens the main screen.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[audioPermission()] == true) {
            granted = true
            // A rescan runs only after a grant from this dialog; when the permission is already
            // held at launch, this path is not taken.
            model.rescan()
        }
    }

    if (granted) {
        MainScreen(model)
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Filled.LibraryMusic, null,
                modifier = Modifier.size(72.dp), tint = TextSecondary,
            )
            Text("知予播放器需要读取本机音乐", fontSize = 20.sp,
                modifier = Modifier.padding(top = 20.dp))
            Text(
                "仅读取设备上的音频文件用于播放，不会联网，不会上传任何数据。",
                color = TextSecondary, textAlign = TextAlign.Center,
                modifier = Modifier.padding(start = 40.dp, end = 40.dp, top = 10.dp),
            )
            // On Android 13 and later the notification permission is asked for in the same dialog;
            // older versions ask for audio alone.
            Button(
                onClick = {
                    launcher.launch(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            arrayOf(
                                audioPermission(),
                                Manifest.permission.POST_NOTIFICATIONS,
                            )
                        else arrayOf(audioPermission())
                    )
                },
                modifier = Modifier.padding(top = 28.dp),
            ) { Text("授予权限并扫描音乐") }
        }
    }
}

class MainActivity : ComponentActivity() {
    /**
     * Nullable until onCreate assigns it; key handling falls back to default dispatch while it is
     * null.
     */
    private var vm: AppViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this activity, so PermissionGate and the key handlers below share this one
        // instance.
        vm = ViewModelProvider(this).get(AppViewModel::class.java)
        enterImmersiveMode()
        setContent {
            VeltetiaTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = bgDark) {
                    StarfieldBackground {
                        // Because the decor no longer fits system windows, this padding keeps
                        // content clear of the bars, cutouts and keyboard when they show.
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
        // Called before super.onStop, so the flush happens on every stop, including a move to the
        // background, not only at exit.
        vm?.flushPlaybackState()
        super.onStop()
    }

    private fun enterImmersiveMode() {
        // Lets content draw under the system bars, then hides them; a swipe from the edge shows
        // them briefly before they hide again.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again whenever the window regains focus.
        if (hasFocus) enterImmersiveMode()
    }

    /**
     * 全局拦截已绑定的快捷键，在任何焦点目标消费之前就处理。
     * 输入法正在接收文字时不劫持方向键。
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (vm == null) return super.dispatchKeyEvent(event)
        // 只处理首次按下；长按重复与抬起交给默认分发
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // Capture mode comes first: while shortcutCapturing is non-null, the key goes to
            // captureShortcut and is consumed even when no label comes back, so it triggers no
            // action.
            val store = SettingsStore.get(this)
            // 捕获态：把按下的键记录为快捷键，并提示返回的文字
            store.shortcutCapturing?.let {
                val label = store.captureShortcut(event.keyCode)
                if (label.isNotEmpty()) Toast.makeText(this, label, Toast.LENGTH_SHORT).show()
                return true
            }
            val code = event.keyCode
            // Null means the key is unbound, so it falls through to default dispatch.
            val action = store.actionForShortcut(code)
            // 打字态不劫持方向键
            val suppressed = isTyping() && RemoteShortcutKeys.isDpadKey(code)
            // 媒体键在有歌曲时不劫持，放行给系统
            val mediaSuppressed = RemoteShortcutKeys.isMediaKey(code) && vm!!.playerState.value.currentMediaId != null
            // Returning true marks the event as consumed, so focused composables never see a
            // handled shortcut.
            if (action != null && !suppressed && !mediaSuppressed) {
                handleShortcut(action)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Maps each shortcut action to a view model call; the volume actions pass +1 or -1 to
     * adjustVolumeBy.
     */
    private fun handleShortcut(action: ShortcutAction) {
        when (action) {
            ShortcutAction.PREVIOUS -> vm!!.remotePrevious()
            ShortcutAction.NEXT -> vm!!.remoteNext()
            ShortcutAction.TOGGLE -> vm!!.remoteToggle()
            ShortcutAction.VOLUME_UP -> vm!!.adjustVolumeBy(+1)
            ShortcutAction.VOLUME_DOWN -> vm!!.adjustVolumeBy(-1)
        }
    }

    /**
     * True while the input method is connected to a view that accepts text, which is what
     * suppresses D-pad shortcuts.
     */
    private fun isTyping(): Boolean {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.isAcceptingText
    }
}
