package com.veltetia.player

import androidx.lifecycle.ViewModelProvider
import com.veltetia.player.data.db.VeltetiaDatabase
import com.veltetia.player.data.settings.SettingsStore

/**
 * VeltetiaDatabase and SettingsStore are process singletons, and so is the factory that makes ViewModels for the
 * application it first saw: drop them as an app restart does, so the next get builds new ones.
 */
fun resetSingletons() {
    for (c in listOf(VeltetiaDatabase::class.java, SettingsStore::class.java)) {
        val field = c.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as? VeltetiaDatabase)?.close()
        field.set(null, null)
    }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
