package app.elravia.elravia.ui.player

import android.app.Activity
import android.content.ContentValues
import android.content.IntentSender
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import app.elravia.elravia.R
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongMeta
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.databinding.SheetEditMetaBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.useDot

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * **EditMetaSheet** edits a track's metadata — title, artist, album, year and
 * track number — and writes it into the file.
 *
 * Saving calls [SongRepository.notifyChanged] and hands the updated song to
 * whatever the caller passes (`onSaved`). A write that fails is reported with
 * a toast that carries the reason when one is known.
 */
class EditMetaSheet(private val activity: AppCompatActivity) {

    /** The last write failure's reason, shown when saving fails. */
    private var lastError = ""

    /**
     * Opens the metadata editor pre-filled with [song]. Online tracks are
     * refused with a toast. [onSaved] receives the updated [Song] (so the
     * screen can refresh itself) together with the saved year and track
     * number.
     *
     * Guarded as a whole: a failure while opening shows a toast instead of
     * crashing, and a failure inside [onSaved] is only logged.
     */
    fun show(song: Song, onSaved: (Song, Int, Int) -> Unit) {
        try {
            // The caller's callback is wrapped so its failure after a successful save is only
            // logged, not reported as a failed save.
            showInternal(song) { updated, year, track ->
                try {
                    onSaved(updated, year, track)
                } catch (e: Throwable) {
                    Log.e("EditMetaSheet", "updating the song sheet after save failed", e)
                }
            }
        } catch (e: Throwable) {
            Log.e("EditMetaSheet", "could not open the edit sheet", e)
            Toast.makeText(activity, R.string.meta_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showInternal(song: Song, onSaved: (Song, Int, Int) -> Unit) {
        // Online tracks are refused, and nothing else in this sheet handles them.
        if (song.isOnline) {
            Toast.makeText(activity, R.string.meta_online, Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = Sheets.create(activity)
        // The sheet takes fields — let the IME resize the window so they stay visible.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val b = SheetEditMetaBinding.inflate(LayoutInflater.from(activity))
        b.emTitle.useDot()
        b.emTitle.text = Sheets.dotted(activity, b.emTitle.text.toString())
        ArtLoader.load(b.emArt, song, 96)
        b.emSong.text = song.title
        b.etTitle.setText(song.title)
        // The placeholder artist is shown as an empty field so saving does not write it as a real
        // artist.
        b.etArtist.setText(song.artist.takeUnless { it == "Unknown artist" } ?: "")
        b.etAlbum.setText(song.album)

        // Read year, track and the file name off the main thread so the sheet
        // opens instantly. Fields the user already filled in are left alone.
        activity.lifecycleScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { SongMeta.readStore(activity, song) }
                // A null path shows an empty file name; "/music/a.mp3" shows "a.mp3".
                b.emFile.text = info.path?.substringAfterLast('/').orEmpty()
                // Only positive values are filled in, so a stored 0 leaves the field blank.
                if (b.etYear.text.isNullOrBlank() && info.year > 0) b.etYear.setText(info.year.toString())
                if (b.etTrack.text.isNullOrBlank() && info.track > 0) b.etTrack.setText(info.track.toString())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.e("EditMetaSheet", "reading file info failed", e)
            }
        }

        b.btnCancel.setOnClickListener { dialog.dismiss() }
        b.btnSave.setOnClickListener {
            try {
                val title = b.etTitle.text.toString().trim()
                if (title.isEmpty()) {
                    Toast.makeText(activity, R.string.meta_need_title, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val artist = b.etArtist.text.toString().trim()
                val album = b.etAlbum.text.toString().trim()
                // A blank or non-numeric entry saves as 0, and the same applies to the track
                // number below.
                val year = b.etYear.text.toString().toIntOrNull() ?: 0
                val track = b.etTrack.text.toString().toIntOrNull() ?: 0
                val values = ContentValues().apply {
                    put(MediaStore.Audio.Media.TITLE, title)
                    put(MediaStore.Audio.Media.ARTIST, artist)
                    put(MediaStore.Audio.Media.ALBUM, album)
                    put(MediaStore.Audio.Media.YEAR, year)
                    put(MediaStore.Audio.Media.TRACK, track)
                }
                // Disabled until commit reports back, which blocks a second write while one is
                // running. Both outcomes re-enable it.
                b.btnSave.isEnabled = false
                commit(song, values) { ok ->
                    b.btnSave.isEnabled = true
                    if (ok) {
                        Toast.makeText(activity, R.string.meta_saved, Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        // Refresh the browse list, then the caller's view of the track.
                        SongRepository.notifyChanged(activity)
                        // A blank artist maps back to the placeholder, matching what the field
                        // hides on open.
                        onSaved(song.copy(title = title, artist = artist.ifBlank { "Unknown artist" }, album = album), year, track)
                    } else {
                        // An empty reason adds nothing. Otherwise the reason is appended in
                        // parentheses, e.g. "failed (SecurityException)".
                        val why = if (lastError.isBlank()) "" else " ($lastError)"
                        Toast.makeText(
                            activity,
                            "${activity.getString(R.string.meta_failed)}$why",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            } catch (e: Throwable) {
                Log.e("EditMetaSheet", "save click failed", e)
                // Re-enabled here because an exception before commit means its callback never
                // runs.
                b.btnSave.isEnabled = true
                Toast.makeText(activity, R.string.meta_failed, Toast.LENGTH_SHORT).show()
            }
        }
        Sheets.present(dialog, b.root)
    }

    /**
     * Writes [values] to [song]'s file off the main thread. When the system
     * asks for permission first, the write is retried once it is granted.
     */
    private fun commit(song: Song, values: ContentValues, done: (Boolean) -> Unit) {
        lastError = ""
        activity.lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { SongMeta.write(activity, song, values) }
                when (result) {
                    is SongMeta.WriteResult.Ok -> done(true)
                    is SongMeta.WriteResult.Fail -> {
                        lastError = result.reason
                        done(false)
                    }
                    is SongMeta.WriteResult.NeedsPermission -> askPermission(result.sender) { granted ->
                        if (!granted) {
                            done(false)
                        } else {
                            // The permission result arrives in a plain callback outside the
                            // earlier coroutine, so the retry needs a coroutine of its own.
                            activity.lifecycleScope.launch {
                                val written = try {
                                    val retry = withContext(Dispatchers.IO) { SongMeta.write(activity, song, values) }
                                    if (retry is SongMeta.WriteResult.Fail) lastError = retry.reason
                                    retry is SongMeta.WriteResult.Ok
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Throwable) {
                                    Log.e("EditMetaSheet", "write after permission failed", e)
                                    // With no reason from the write, the exception's class name,
                                    // such as "SecurityException", becomes the toast reason.
                                    lastError = e.javaClass.simpleName
                                    false
                                }
                                done(written)
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.e("EditMetaSheet", "saving metadata failed", e)
                lastError = e.javaClass.simpleName
                done(false)
            }
        }
    }

    /**
     * Launches the system prompt behind [sender] and reports through [done]
     * whether the user allowed it.
     */
    private fun askPermission(sender: IntentSender, done: (Boolean) -> Unit) {
        // Each request gets its own registry key because keys must be unique. This register
        // overload is not tied to a lifecycle, so it can be called after the activity has started.
        val key = "meta_write_${System.nanoTime()}"
        var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
        try {
            // The callback unregisters its own launcher. Nothing else removes it from the
            // registry, so every request would otherwise leave one behind.
            launcher = activity.activityResultRegistry.register(
                key,
                ActivityResultContracts.StartIntentSenderForResult(),
            ) { result ->
                launcher?.unregister()
                done(result.resultCode == Activity.RESULT_OK)
            }
            launcher.launch(IntentSenderRequest.Builder(sender).build())
        } catch (e: Throwable) {
            Log.e("EditMetaSheet", "permission request failed", e)
            // Unregistering is guarded separately so a failure there cannot skip the done(false)
            // below.
            try { launcher?.unregister() } catch (_: Throwable) {}
            done(false)
        }
    }

}
