package com.veltetia.player.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import com.veltetia.player.data.settings.SettingsStore

/**
 * Keeps the SettingsStore given at creation, so dispose cancels capture on that same store.
 */
class `SettingsScreenKt$SettingsScreen$lambda$2$lambda$1$$inlined$onDispose$1`(
   private val settings: SettingsStore,
) : DisposableEffectResult {
   override fun dispose() {
      // SettingsScreen 离开组合时，取消快捷键捕获
      this.settings.cancelShortcutCapture();
   }
}
