package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

import java.io.File

/** Loads the cover art of [song] into [cover]; any failure yields false. */
internal fun loadCoverSafely(song: Song, cover: File): Boolean = try {
    Downloads.loadCover(song.artUrl, cover)
} catch (t: Throwable) {
    // Throwable is caught, so Errors such as OutOfMemoryError also return false.
    false
}
