/*
 * Lets DiffUtil match album rows between two lists. Rows count as the same item when their keys
 * are equal, and as unchanged when equals holds for the pair.
 */
package app.elravia.elravia.ui.library

import androidx.recyclerview.widget.DiffUtil

class AlbumDiffCallback(
    private val old: List<LibraryFragment.AlbumItem>,
    private val next: List<LibraryFragment.AlbumItem>
) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = next.size
    override fun areItemsTheSame(o: Int, n: Int) = old[o].key == next[n].key
    override fun areContentsTheSame(o: Int, n: Int) = old[o] == next[n]
}
