package com.veltetia.player.ui

import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.SongHealth
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Every song gets its own coroutine on the IO dispatcher. awaitAll returns only when all are done,
 * and all of them share results and done.
 */
private suspend fun CoroutineScope.checkHealthInParallel(
    songs: List<SongEntity>,
    sem: Semaphore,
    model: AppViewModel,
    results: MutableList<Pair<Long, SongHealth>>,
    done: AtomicInteger,
    songIds: List<Long>
) {
    songs.map { song ->
        async(Dispatchers.IO) { checkSongHealthItem(sem, model, song, results, done, songIds) }
    }.awaitAll()
}
