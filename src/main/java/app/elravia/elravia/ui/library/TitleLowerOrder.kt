/*
 * Orders songs by lowercased title, so "apple" sorts before "Banana" whatever the letter case.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.Song

import java.util.Comparator

import kotlin.comparisons.compareValues

class TitleLowerOrder : Comparator<Song> {

        override fun compare(a: Song, b: Song): Int =
            compareValues(a.title.lowercase(), b.title.lowercase())
    }
