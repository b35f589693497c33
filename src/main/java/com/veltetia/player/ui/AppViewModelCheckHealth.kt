package com.veltetia.player.ui

import android.app.Application
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.SongHealth
import com.veltetia.player.data.media.SongHealthChecker
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore

internal class AppViewModelCheckHealth(
    private val semaphore: Semaphore,
    private val model: AppViewModel,
    private val song: SongEntity,
    private val results: MutableList<Pair<Long, SongHealth>>,
    private val done: AtomicInteger,
    private val songIds: List<Long>,
) {
    suspend operator fun invoke() {
        // Caps concurrent health checks at the semaphore's permit count.
        semaphore.acquire()
        try {
            val report = SongHealthChecker.check(model.getApplication<Application>(), song)
            model.songRepo.setHealth(song.id, report.raw)
            results.add(song.id to report)
            // Progress is done-so-far to total, e.g. 3 to 10.
            model._healthProgress.value = done.incrementAndGet() to songIds.size
        } finally {
            // Released in finally so a failing check never leaks a permit.
            semaphore.release()
        }
    }
}
