/*
 * Declares the Room database over the four library tables and hands out one shared instance per
 * process.
 */
package com.veltetia.player.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 本地曲库数据库。Room 按类名找到同包的 VeltetiaDatabase_Impl（随源码提供，不跑注解处理器）。
 */
@Database(
    entities = [SongEntity::class, PlaylistEntity::class, PlaylistSongEntity::class, PlaybackStateEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class VeltetiaDatabase : RoomDatabase() {
    abstract fun songDao(): SongDao
    abstract fun playlistDao(): PlaylistDao

    companion object {
        @Volatile private var instance: VeltetiaDatabase? = null

        /** 进程内单例；只用 applicationContext，不持有 Activity。 */
        fun get(context: Context): VeltetiaDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock so threads racing past the first check still build
                // one database; @Volatile makes the stored instance visible to the unlocked first
                // read.
                instance ?: Room.databaseBuilder(context.applicationContext, VeltetiaDatabase::class.java, "veltetia.db")
                    .build().also { instance = it }
            }
    }
}
