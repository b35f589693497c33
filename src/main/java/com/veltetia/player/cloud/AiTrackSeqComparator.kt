package com.veltetia.player.cloud

class AiTrackSeqComparator : Comparator<AiTrack> {
    /**
     * Orders by seq, ascending.
     */
    override fun compare(a: AiTrack, b: AiTrack) = compareValues(a.seq, b.seq)
}
