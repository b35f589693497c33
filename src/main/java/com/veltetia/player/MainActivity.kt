package com.veltetia.player

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.MainScreen
import com.veltetia.player.ui.theme.TextSecondary

/** 读取本机音频所需的权限：Android 13+ 为 READ_MEDIA_AUDIO，旧版本为 READ_EXTERNAL_STORAGE。 */
private fun audioPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.READ_MEDIA_AUDIO
    else Manifest.permission.READ_EXTERNAL_STORAGE

@Composable
private fun PermissionGate(model: AppViewModel = viewModel()) {
    val context = LocalContext.current
    // Checked only on first composition. After that, only the launcher callback changes it, and it
    // never goes back to false.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, audioPermission()) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[audioPermission()] == true) {
            granted = true
            // Rescans right after the grant so the library fills without a restart.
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
            // On Android 13+ the notification permission is requested in the same dialog. Older
            // versions have no runtime notification permission, so only audio is requested there.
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
