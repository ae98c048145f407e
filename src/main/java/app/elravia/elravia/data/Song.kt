package app.elravia.elravia.data

import android.net.Uri

import app.elravia.elravia.data.online.OnlineRepository

import java.util.Locale

/**
 * One track, local or online. Local songs come from MediaStore ([SongRepository]); online
 * songs carry a negative id, an `msonline://` handle as [uri] and their [pageUrl]. The
 * stores (favourites, playlists, widget) persist only the first nine fields, so the rest
 * keep their defaults for songs read back from them.
 */
data class Song(
    /** MediaStore id for local songs; a stable negative id for online ones. */
    val id: Long,
    val title: String,
    /** "Unknown artist" for local songs without one. */
    val artist: String,
    /** Blank when unknown (always blank for online songs). */
    val album: String,
    /** MediaStore album id; 0 for online songs. */
    val albumId: Long,
    /** Length in milliseconds; 0 when unknown. */
    val durationMs: Long,
    /** What the player opens: a MediaStore content URI, or an online handle from [OnlineRepository.uriFor]. */
    val uri: Uri,
    /** Remote cover image; null for local songs, whose art comes from MediaStore or the file. */
    val artUrl: String? = null,
    /** Web page of an online song; also what its links share. */
    val pageUrl: String? = null,
    /** MediaStore DATE_ADDED, in seconds. */
    val dateAdded: Long = 0,
    /** 0 when unknown. */
    val year: Int = 0,
    /** File size in bytes; 0 when unknown. */
    val sizeBytes: Long = 0,
    /** MediaStore TRACK as stored; 0 when unknown. */
    val trackNumber: Int = 0,
    /** Bits per second; 0 when unknown. */
    val bitrate: Int = 0,
    /** MediaStore MIME type of the file, e.g. `audio/flac`. */
    val mimeType: String? = null,
    /** Directory that holds the file; blank when unknown. */
    val folder: String = "",
) {
    /** True for songs streamed from the online catalogue, told apart by their URI scheme. */
    val isOnline: Boolean
        get() = uri.scheme == OnlineRepository.SCHEME

    /** The sorts read the track number under this name. */
    val track: Int
        get() = trackNumber

    /** [bitrate] in kbit/s, as the lists show it. */
    val bitrateKbps: Int
        get() = bitrate / 1000

    /** Short format name from [mimeType] ("FLAC", "MP3"); blank when unknown. */
    val formatText: String
        get() = SongMeta.formatName(mimeType)

    /** Length as `m:ss`. */
    val durationText: String
        get() {
            val s = durationMs / 1000
            return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
        }
}
