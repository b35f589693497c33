package com.veltetia.player.cloud

class AiTrackSeqComparator<T> : Comparator<T> {
    /**
     * Casts both elements to AiTrack and orders by seq, ascending.
     */
    override fun compare(a: T, b: T) = compareValues((a as AiTrack).seq, (b as AiTrack).seq)
}
