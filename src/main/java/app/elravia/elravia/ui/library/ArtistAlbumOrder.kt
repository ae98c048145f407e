/*
 * Orders songs by their album field alone, with the text comparison done by the supplied string
 * comparator.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.Song

import java.util.Comparator

class ArtistAlbumOrder(private val comparator: Comparator<String> ) : Comparator<Song> {

        override fun compare(a: Song, b: Song): Int {
            return comparator.compare(a.album, b.album)
        }
    }
