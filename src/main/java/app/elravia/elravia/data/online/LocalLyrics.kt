package app.elravia.elravia.data.online

import android.content.Context

import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongMeta

import java.io.File

/**
 * Lyrics files lying beside a local song: `Song.lrc` (synced or plain) or `Song.txt`
 * next to `Song.mp3`.
 */
object LocalLyrics {

    /** Tried in this order, so a synced .lrc wins over a plain .txt. */
    private val EXTENSIONS = listOf("lrc", "txt")

    /**
     * Reads the lyrics file beside [song]'s file, or null when there is none, it can't be
     * read or it holds nothing usable. Online songs have no file. Blocks: call off the main
     * thread.
     */
    fun read(ctx: Context, song: Song): Lyrics? = runCatching {
        if (song.isOnline) return null
        // MediaStore knows the file's path; the URI alone doesn't tell it.
        val audio = File(SongMeta.readStore(ctx, song).path ?: return null)
        EXTENSIONS.asSequence()
            .map { File(audio.parentFile, "${audio.nameWithoutExtension}.$it") }
            .filter { it.isFile }
            // The repository's parser takes LRC timestamps and plain text alike.
            .firstNotNullOfOrNull { LyricsRepository.fromText(it.readText()) }
    }.getOrNull()
}
