package app.elravia.elravia.data.online

/**
 * One lyrics line.
 *
 * @property timeMs where the line starts; -1 for a line without a time (plain lyrics)
 * @property text the line; empty for a pause between verses
 */
data class LyricLine(val timeMs: Long, val text: String)

/**
 * A song's lyrics.
 *
 * @property lines in playing order
 * @property synced true when every line carries a time
 * @property note how well the times fit the song's length
 */
data class Lyrics(
    val lines: List<LyricLine>,
    val synced: Boolean,
    val note: SyncNote = SyncNote.OK,
)

/** Outcome of a lyrics lookup ([LyricsRepository.fetchResult]). */
sealed class LyricsResult {
    /** Lyrics were found, online, in a cache or beside the file. */
    data class Found(val lyrics: Lyrics) : LyricsResult()

    /** The service answered, and it has no lyrics for the song. */
    object NotFound : LyricsResult()

    /** The service never answered, so whether lyrics exist is unknown. */
    object NetworkError : LyricsResult()
}
