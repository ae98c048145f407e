/*
 * Lets DiffUtil match artist rows between two lists. Rows count as the same item when their names
 * are equal, and as unchanged when equals holds for the pair.
 */
package app.elravia.elravia.ui.library

import androidx.recyclerview.widget.DiffUtil

class ArtistDiffCallback(
    private val old: List<LibraryFragment.ArtistItem>,
    private val next: List<LibraryFragment.ArtistItem>
) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = next.size
    override fun areItemsTheSame(o: Int, n: Int) = old[o].name == next[n].name
    override fun areContentsTheSame(o: Int, n: Int) = old[o] == next[n]
}
