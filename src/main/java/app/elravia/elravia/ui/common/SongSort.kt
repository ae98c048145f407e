package app.elravia.elravia.ui.common

import androidx.annotation.StringRes
import app.elravia.elravia.R
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.StatsStore

/**
 * Shared song sort options.
 */
enum class SongSort(@StringRes val labelRes: Int) {
    /** Keeps the list's existing order. */
    RECENT(R.string.sort_recent),
    /** Track-number order. */
    TRACK(R.string.sort_track),
    TITLE(R.string.sort_title),
    ARTIST(R.string.sort_artist),
    ALBUM(R.string.sort_album),
    /** When the song was added. */
    DATE_ADDED(R.string.sort_date_added),
    /** Song length. */
    DURATION(R.string.sort_duration),
    /** Release year. */
    YEAR(R.string.sort_year),
    /** Play count (StatsStore). */
    MOST_PLAYED(R.string.sort_most_played),
    /** File size. */
    FILE_SIZE(R.string.sort_file_size),
    // Collection-level sorts (Artists / Albums / Folders — not song lists).
    /** How many songs an artist has / a folder holds. */
    SONG_COUNT(R.string.sort_song_count),
    /** How many albums an artist has. */
    ALBUM_COUNT(R.string.sort_album_count),
    /** Folder name. */
    NAME(R.string.sort_name);

    /**
     * Sorts [songs] by [this] option. RECENT and the collection-level sorts
     * (SONG_COUNT/ALBUM_COUNT/NAME) keep the list's order. Numeric sorts
     * tie-break by title, case-insensitively; [ascending] false reverses.
     *
     * When the chosen dimension can't vary across the list (e.g. every song's
     * duration reads 0), the list is returned unchanged rather than shuffled
     * into a meaningless order.
     */
    fun apply(songs: List<Song>, ascending: Boolean): List<Song> {
        // These keys must match the comparators below, or the early return could skip a sort that
        // would reorder the list.
        val key = when (this) {
            TRACK -> { s: Song -> s.track }
            DATE_ADDED -> { s: Song -> s.dateAdded }
            DURATION -> { s: Song -> s.durationMs }
            YEAR -> { s: Song -> s.year }
            FILE_SIZE -> { s: Song -> s.sizeBytes }
            MOST_PLAYED -> { s: Song -> StatsStore.plays(s.id) }
            else -> null
        }
        // One distinct key, which includes empty and single-song lists, returns the input list
        // itself, before the reversal below, so descending leaves it unchanged too. Title
        // tie-breaks are not applied then.
        if (key != null && songs.map(key).distinct().size <= 1) return songs

        val sorted = when (this) {
            // Ties on the number fall back to the title, ignoring case. For example, tracks 1 "b"
            // and 1 "A" come out "A", "b".
            TRACK -> songs.sortedWith(compareBy<Song> { it.track }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            DATE_ADDED -> songs.sortedWith(compareBy<Song> { it.dateAdded }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            DURATION -> songs.sortedWith(compareBy<Song> { it.durationMs }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            YEAR -> songs.sortedWith(compareBy<Song> { it.year }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            FILE_SIZE -> songs.sortedWith(compareBy<Song> { it.sizeBytes }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            MOST_PLAYED -> songs.sortedWith(compareBy<Song> { StatsStore.plays(it.id) }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            // RECENT keeps the list's own order.
            RECENT -> songs.sortedWith { _, _ -> 0 }
            // The sort is stable, so songs with equal titles (ignoring case) keep their input
            // order.
            TITLE -> songs.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            ARTIST -> songs.sortedWith(compareBy<Song, String>(String.CASE_INSENSITIVE_ORDER) { it.artist }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            ALBUM -> songs.sortedWith(compareBy<Song, String>(String.CASE_INSENSITIVE_ORDER) { it.album }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            // Collection-level sorts leave a song list's order as is.
            SONG_COUNT, ALBUM_COUNT, NAME -> songs.sortedWith { _, _ -> 0 }
        }
        // Reversing the whole result also flips the title tie-breaks, so equal keys run Z to A
        // when descending.
        return if (ascending) sorted else sorted.reversed()
    }

    companion object {
        /**
         * SONG_COUNT, ALBUM_COUNT and NAME appear only in FOR_ARTISTS and FOR_FOLDERS, because
         * [apply] leaves song order unchanged for them.
         */
        val FOR_ARTIST = listOf(TITLE, ALBUM, DATE_ADDED, DURATION, YEAR, MOST_PLAYED, FILE_SIZE)
        val FOR_FAVORITES = listOf(RECENT, TITLE, ARTIST, ALBUM, DURATION, YEAR, MOST_PLAYED, FILE_SIZE)
        val FOR_LIBRARY = listOf(TITLE, ARTIST, ALBUM, DATE_ADDED, DURATION, YEAR, MOST_PLAYED, FILE_SIZE)
        val FOR_ARTISTS = listOf(ARTIST, SONG_COUNT, ALBUM_COUNT, DATE_ADDED, DURATION, MOST_PLAYED)
        val FOR_ALBUMS = listOf(ALBUM, ARTIST, YEAR, DATE_ADDED, DURATION, MOST_PLAYED)
        val FOR_FOLDERS = listOf(NAME, SONG_COUNT, DATE_ADDED, DURATION, FILE_SIZE)
        val FOR_PLAYLIST = listOf(RECENT, TITLE, ARTIST, ALBUM, DATE_ADDED, DURATION, MOST_PLAYED, FILE_SIZE)
        val FOR_ALBUM = listOf(TRACK, TITLE, ARTIST, DATE_ADDED, DURATION, MOST_PLAYED, FILE_SIZE)
    }
}
