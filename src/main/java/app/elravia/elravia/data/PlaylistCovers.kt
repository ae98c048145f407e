/*
 * Maps any integer, negative ones included, onto one of a fixed list of bundled cover drawables by
 * wrapping it around the list length.
 */
package app.elravia.elravia.data

import app.elravia.elravia.R

// Bundled playlist cover drawables, looked up by a wrapping index.
object PlaylistCovers {
    val all: IntArray = intArrayOf(
        R.drawable.cover_01, R.drawable.cover_02, R.drawable.cover_03, R.drawable.cover_04, R.drawable.cover_05,
        R.drawable.cover_06, R.drawable.cover_07, R.drawable.cover_08, R.drawable.cover_09, R.drawable.cover_10,
        R.drawable.cover_11, R.drawable.cover_12, R.drawable.cover_13, R.drawable.cover_14, R.drawable.cover_15,
        R.drawable.cover_16, R.drawable.cover_17, R.drawable.cover_18, R.drawable.cover_19, R.drawable.cover_20,
    )

    /**
     * Adding count before the second modulo keeps negative indexes in range: with 20 covers, -1
     * gives -1, then 19, so the last cover.
     */
    fun res(index: Int): Int = all[((index % count) + count) % count]

    val count: Int get() = all.size
}
