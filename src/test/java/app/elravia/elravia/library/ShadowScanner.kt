package app.elravia.elravia.library

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/**
 * The host's part of the media scanner, which Robolectric lacks (its MediaScannerConnection never
 * calls back and nothing indexes): a scanned file that exists gets a row in the media provider
 * stand-in with the type it was scanned as, one that is gone loses its row, and each path is reported
 * done with its row's uri. The length is that of the host's PCM WAV files (Host.wav), from their size.
 */
@Implements(MediaScannerConnection::class)
class ShadowScanner {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(
            context: Context, paths: Array<String>, mimeTypes: Array<String>?,
            callback: MediaScannerConnection.OnScanCompletedListener?,
        ) {
            val media = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            paths.forEachIndexed { i, path ->
                val file = File(path)
                val where = "${MediaStore.Audio.Media.DATA} = ?"
                context.contentResolver.delete(media, where, arrayOf(path))
                val uri = if (!file.exists()) null else context.contentResolver.insert(media, ContentValues().apply {
                    put(MediaStore.Audio.Media.TITLE, file.nameWithoutExtension)
                    put(MediaStore.Audio.Media.DURATION, (file.length() - 44) / 16)
                    put(MediaStore.Audio.Media.SIZE, file.length())
                    put(MediaStore.Audio.Media.MIME_TYPE, mimeTypes?.getOrNull(i) ?: "audio/x-wav")
                    put(MediaStore.Audio.Media.DATA, path)
                })
                callback?.onScanCompleted(path, uri)
            }
        }
    }
}
