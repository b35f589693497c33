/*
 * Creates the single AppContainer when the process starts; only this class can reassign it.
 */
package com.veltetia.player

import android.app.Application

open class VeltetiaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
