package app.elravia.elravia.ui.common

import android.content.Context
import android.widget.TextView

import androidx.core.view.isVisible

import app.elravia.elravia.R
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.StatsStore

/** Song facts on one line: format • bitrate • plays, only for what is enabled and known. */
fun songMetaLine(ctx: Context, song: Song): String {
    // Each part is added only when its setting is on and its value is known. With none, the line
    // is empty.
    val parts = buildList {
        if (SettingsStore.showSpecs) {
            if (song.formatText.isNotBlank()) add(song.formatText)
            if (song.bitrateKbps > 0) add("${song.bitrateKbps} kbps")
        }
        if (SettingsStore.showPlays) {
            val plays = StatsStore.plays(song.id)
            if (plays > 0) add(ctx.getString(R.string.plays_count, plays))
        }
    }
    return parts.joinToString(" • ")
}

/** Track length text, honouring the show-duration setting. */
fun Song.listDuration(): String =
    if (SettingsStore.showDuration && durationMs > 0L) durationText else ""

/** [Song.listDuration] as a plain function, for the callers that pass the song as an argument. */
@JvmName("listDurationOf") fun listDuration(song: Song): String = song.listDuration()

/** Subtitle line for a song row: "artist • 3:12", the duration switchable in Settings. */
fun Song.artistLine(): String {
    val dur = listDuration()
    // Without a duration, the artist is shown alone, with no trailing separator.
    return if (dur.isEmpty()) artist else "$artist • $dur"
}

/** Shows [value] in this view, or removes the line when there is nothing to show. */
fun TextView.showMeta(value: String) {
    text = value
    // Hides the view as GONE for an empty value, so it takes no space.
    isVisible = value.isNotEmpty()
}
