package app.elravia.elravia.ui.library

import app.elravia.elravia.data.Song

import java.util.Comparator

import kotlin.comparisons.compareValues

// Songs without a track number (track <= 0) sort last
class AlbumTrackOrder : Comparator<Song> {
        /**
         * Missing tracks map to Int.MAX_VALUE, so tracks 0 and -1 tie after track 12.
         */
        override fun compare(a: Song, b: Song): Int =
            compareValues(if (a.track > 0) a.track else Int.MAX_VALUE, if (b.track > 0) b.track else Int.MAX_VALUE)
    }
