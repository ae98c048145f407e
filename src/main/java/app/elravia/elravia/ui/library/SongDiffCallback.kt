/*
 * Lets DiffUtil match song rows between two lists. Rows count as the same song when their ids are
 * equal, and as unchanged when equals holds for the pair.
 */
package app.elravia.elravia.ui.library

import androidx.recyclerview.widget.DiffUtil
import app.elravia.elravia.data.Song

class SongDiffCallback(
    private val old: List<Song>,
    private val next: List<Song>
) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = next.size
    override fun areItemsTheSame(o: Int, n: Int) = old[o].id == next[n].id
    override fun areContentsTheSame(o: Int, n: Int) = old[o] == next[n]
}
