package app.elravia.elravia.ui.player

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongMeta
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.databinding.ItemSpecRowBinding
import app.elravia.elravia.databinding.SheetFileSpecsBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.useDot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * "Audio info": a modal that shows a track artwork + title header followed by the
 * icon-row spec list (audio format, audio bitrate, sample rate, channels, track size,
 * and the location with a copy affordance). Reads the file off the main thread via
 * [SongMeta] so a slow document never blocks the UI.
 *
 * Always shows the track location (page URL for online, resolved path for local).
 * Online rows are filled in once [OnlineRepository.withDeadline] returns.
 */
class FileSpecsSheet(private val activity: AppCompatActivity) {

    fun show(song: Song) {
        val dialog = Sheets.create(activity)
        val b = SheetFileSpecsBinding.inflate(LayoutInflater.from(activity))

        // Title with the sheet's dot styling.
        b.fsTitle.useDot()
        b.fsTitle.text = Sheets.dotted(activity, activity.getString(R.string.meta_specs_title))
        ArtLoader.load(b.fsArt, song, 96)
        b.fsSong.text = song.title
        // Blank parts are dropped so no stray separator appears. If both are blank, the line is
        // empty.
        b.fsSub.text = listOf(song.artist, song.album).filter { !it.isBlank() }.joinToString(" • ")

        // Build the spec rows once (same shape as the metadata panes), then fill them in.
        val dash = "—"
        val fRow = row(b, R.drawable.ic_note_small, R.string.meta_s_format, dash)
        val bRow = row(b, R.drawable.ic_speed, R.string.meta_s_bitrate, dash)
        val sRow = row(b, R.drawable.ic_equalizer, R.string.meta_s_rate, dash)
        val cRow = row(b, R.drawable.ic_stats, R.string.meta_s_channels, dash)
        val tRow = row(b, R.drawable.ic_library, R.string.meta_s_size, dash)
        val pRow = row(b, R.drawable.ic_folder, R.string.meta_s_location, dash)

        // A copy affordance on the location row (only useful once there is one).
        pRow.trail.apply { setImageResource(R.drawable.ic_copy); visibility = View.VISIBLE }

        // Stays null until loading finishes, so taps on the location row before then do nothing.
        // The listener reads this variable at tap time, not when it is attached.
        var path: String? = null
        pRow.root.setOnClickListener {
            if (!path.isNullOrBlank()) {
                copyPath(path)
                dialog.dismiss()
            }
        }
        Sheets.present(dialog, b.root)

        activity.lifecycleScope.launch {
            if (song.isOnline) {
                showOnline(song, dialog, fRow, bRow, sRow, cRow, tRow, pRow, dash)
                // Set only after showOnline returns, so the online location cannot be copied while
                // the spec lookup is still running.
                path = song.pageUrl
                return@launch
            }
            val tech = withContext(Dispatchers.IO) { SongMeta.readTech(activity, song) }
            val store = withContext(Dispatchers.IO) { SongMeta.readStore(activity, song) }
            // Both reads run off the main thread, so the sheet may be dismissed before they
            // finish; this check skips filling rows and setting the copy path of a closed sheet.
            if (!dialog.isShowing) return@launch
            path = store.path
            fRow.value.text = tech.format ?: dash
            bRow.value.text = tech.bitrateText ?: dash
            sRow.value.text = tech.rateText ?: dash
            cRow.value.text = tech.channelsText ?: dash
            tRow.value.text = if (song.isOnline) dash
            else SongMeta.formatSize(store.size) // local: known immediately
            pRow.value.text = store.path ?: dash
        }
    }

    /**
     * Fills the rows for a streamed track: format, bitrate and size from the resolved
     * online specs (bounded by a deadline), falling back to the live decode format when
     * this track is the one playing. Sample rate and channels come from the live format.
     */
    private suspend fun showOnline(
        song: Song,
        dialog: Dialog,
        format: ItemSpecRowBinding,
        bitrate: ItemSpecRowBinding,
        rate: ItemSpecRowBinding,
        channels: ItemSpecRowBinding,
        size: ItemSpecRowBinding,
        location: ItemSpecRowBinding,
        dash: String,
    ) {
        // The live decode format belongs to whatever is playing, so it is used only when that is
        // this song; otherwise it would describe another track.
        val live = if (PlayerState.current?.id == song.id) PlayerState.audioFormat() else null
        // Without a page URL, no lookup is made and specs stays null.
        val specs = song.pageUrl?.let { OnlineRepository.withDeadline(8_000L) { OnlineRepository.specsOf(it) } }
        // The spec lookup can wait up to 8,000 ms, so the sheet may already be closed by now;
        // nothing is written then.
        if (!dialog.isShowing) return

        // Format: the resolved container name wins; otherwise the live decoded MIME.
        val liveName = live?.sampleMimeType?.let { mime ->
            when (mime) {
                "audio/mp4a-latm" -> "M4A (AAC)"
                "audio/opus" -> "WEBM (Opus)"
                else -> mime.substringAfter('/').uppercase(Locale.US)
            }
        }
        format.value.text = specs?.format ?: liveName ?: activity.getString(R.string.specs_streaming)

        // Bitrate: resolved bitrate > live decoded average > adaptive.
        val abr = live?.let { (if (it.averageBitrate > 0) it.averageBitrate else it.bitrate) / 1000 } ?: 0
        val kbps = when {
            (specs?.kbps ?: 0) > 0 -> specs!!.kbps
            else -> abr
        }
        bitrate.value.text = if (kbps > 0) "$kbps kbps" else activity.getString(R.string.specs_adaptive)
        // A throwaway Tech is built only to reuse its rateText formatting. Its other fields are
        // zero or null and are not read.
        rate.value.text = live?.takeIf { it.sampleRate > 0 }?.let { SongMeta.Tech(null, it.sampleRate, 0, 0, 0, "").rateText } ?: activity.getString(R.string.specs_auto)
        channels.value.text = live?.takeIf { it.channelCount > 0 }?.let { SongMeta.Tech(null, 0, 0, it.channelCount, 0, "").channelsText } ?: activity.getString(R.string.specs_auto)

        // Size: known only when resolved; otherwise the streaming label.
        size.value.text = when {
            // Sizes flagged approximate get a "≈ " prefix.
            specs != null && specs.bytes > 0 -> (if (specs.approx) "≈ " else "") + SongMeta.formatSize(specs.bytes)
            else -> activity.getString(R.string.specs_streaming)
        }

        location.value.text = song.pageUrl ?: dash
    }

    private fun row(b: SheetFileSpecsBinding, icon: Int, label: Int, value: String): ItemSpecRowBinding {
        // Not attached on inflate; addView below adds it, so rows appear in call order.
        val r = ItemSpecRowBinding.inflate(LayoutInflater.from(activity), b.specList, false)
        r.icon.setImageResource(icon)
        r.label.setText(label)
        r.value.text = value
        b.specList.addView(r.root)
        return r
    }

    private fun copyPath(path: String?) {
        if (path.isNullOrBlank()) return
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("path", path))
        Toast.makeText(activity, R.string.meta_path_copied, Toast.LENGTH_SHORT).show()
    }
}
