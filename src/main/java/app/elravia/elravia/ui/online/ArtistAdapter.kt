/*
 * Shows artist search hits as tappable rows with a name and thumbnail, and a tap passes that row's
 * hit to the constructor callback. Callers replace the whole list through submit, which redraws
 * every row.
 */
package app.elravia.elravia.ui.online

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.databinding.ItemArtistBinding
import app.elravia.elravia.ui.common.ArtLoader

class ArtistAdapter(private val onTap: (OnlineRepository.Hit) -> Unit) :
    RecyclerView.Adapter<ArtistAdapter.VH>() {

    private var items: List<OnlineRepository.Hit> = emptyList()

    class VH(val b: ItemArtistBinding) : RecyclerView.ViewHolder(b.root)

    fun submit(list: List<OnlineRepository.Hit>) { items = list; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemArtistBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val hit = items[position]
        holder.b.name.text = hit.title
        ArtLoader.loadUrl(holder.b.art, hit.thumb, 320)
        // The listener captures this row's hit, so a recycled holder gets a new listener on each
        // bind.
        holder.b.root.setOnClickListener { onTap(hit) }
    }

    override fun getItemCount(): Int = items.size
}
