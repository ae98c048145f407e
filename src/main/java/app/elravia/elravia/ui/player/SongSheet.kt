package app.elravia.elravia.ui.player

import android.content.Intent
import android.content.res.ColorStateList
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat

import app.elravia.elravia.R
import app.elravia.elravia.data.FavoritesStore
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.PlaylistStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.data.online.TasteStore
import app.elravia.elravia.databinding.SheetSongBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.SongLink
import app.elravia.elravia.ui.common.listDuration
import app.elravia.elravia.ui.library.PlaylistActions
import app.elravia.elravia.ui.online.SongMenu

/**
 * Action sheet for a song in a list (R.layout.sheet_song): a header card with play, favourite,
 * share and edit, then an Options tab (queue, playlist, lyrics, equalizer, sleep timer, ringtone,
 * delete, and the online rows for online songs) and an Info tab (go to artist and album).
 * Routes that need the calling screen (its fragment manager, its sheets) come in as callbacks.
 *
 * [onGoToArtist] is null on screens that already show the artist, which hides that row;
 * [deletable] shows the delete row.
 */
class SongSheet(
    private val activity: AppCompatActivity,
    private val onEqualizer: () -> Unit,
    private val onSleepTimer: () -> Unit,
    private val onGoToLyrics: () -> Unit,
    private val onGoToAlbum: (Song) -> Unit,
    private val onGoToArtist: ((Song) -> Unit)? = null,
    private val deletable: Boolean = false,
) {
    private fun color(res: Int) = ContextCompat.getColor(activity, res)
    private fun tint(v: ImageView, colorRes: Int) { ImageViewCompat.setImageTintList(v, ColorStateList.valueOf(color(colorRes))) }
    private fun toast(res: Int) { Toast.makeText(activity, res, Toast.LENGTH_SHORT).show() }

    /**
     * Opens the sheet for [song]. [isAlbumSong] is true when the song is listed on its own
     * album's page, where "go to album" would lead back to the same page.
     */
    fun show(song: Song, isAlbumSong: Boolean) {
        val dlg = Sheets.create(activity)
        val b = SheetSongBinding.inflate(LayoutInflater.from(activity))
        // Rows that hand over to another screen or sheet close this one first, so the two
        // don't stack.
        fun closing(then: () -> Unit) = View.OnClickListener { dlg.dismiss(); then() }

        // Header card.
        ArtLoader.load(b.sArt, song, 128)
        b.sTitle.text = song.title
        b.sArtist.text = song.artist
        b.sAlbum.text = song.album
        b.sDuration.text = listDuration(song)
        b.sBadge.text = song.formatText
        b.sBadge.isVisible = song.formatText.isNotBlank()
        // The play button pauses instead while this very song is playing, as PlayerState.tap does.
        val nowPlaying = PlayerState.current?.id == song.id && PlayerState.isPlaying
        b.btnSheetPlay.setText(if (nowPlaying) R.string.opt_pause else R.string.opt_play)
        b.btnSheetPlay.setCompoundDrawablesRelativeWithIntrinsicBounds(if (nowPlaying) R.drawable.ic_pause_s else R.drawable.ic_play_s, 0, 0, 0)
        b.btnSheetPlay.setOnClickListener { PlayerState.tap(song); dlg.dismiss() }
        paintFav(b.btnSheetFav, song)
        b.btnSheetFav.setOnClickListener {
            PlayerState.toggleFavorite(song); paintFav(b.btnSheetFav, song)
            // Read after the toggle, so the toast reports the new state.
            toast(if (PlayerState.isFavorite(song)) R.string.osheet_fav_on else R.string.osheet_fav_off)
            dlg.dismiss()
        }
        b.btnSheetShare.setOnClickListener(closing { share(song) })
        // EditMetaSheet refreshes the library itself after a save, so nothing is left to do here.
        b.btnEdit.setOnClickListener(closing { EditMetaSheet(activity).show(song) { _, _, _ -> } })

        // Options / Info tabs: the sliding pill follows the visible panel.
        fun tab(i: Int) { b.tabBar.select(i); b.panelOptions.isVisible = i == 0; b.panelInfo.isVisible = i == 1 }
        b.tabOptions.setOnClickListener { tab(0) }
        b.tabInfo.setOnClickListener { tab(1) }
        tab(0)

        // Options.
        b.btnPlayNext.setOnClickListener { PlayerState.playNext(song); toast(R.string.osheet_play_next_done); dlg.dismiss() }
        b.btnAddQueue.setOnClickListener { PlayerState.addToQueue(song); toast(R.string.added_queue); dlg.dismiss() }
        b.btnPlaylist.setOnClickListener(closing { PlaylistSheet(activity).show(song) })
        b.rowLyrics.setOnClickListener(closing(onGoToLyrics))
        b.rowEqualizer.setOnClickListener(closing(onEqualizer))
        b.rowSleep.setOnClickListener(closing(onSleepTimer))

        // Download, links and taste only mean something for a song with a page online.
        val online = song.isOnline
        for (v in listOf(b.divDownload, b.rowDownload, b.divLink, b.rowCopyLink, b.divYt, b.rowOpenYt, b.rowTaste)) v.isVisible = online
        b.rowDownload.setOnClickListener(closing { SongMenu.download(b.root, song) })
        b.rowCopyLink.setOnClickListener(closing { SongLink.copy(activity, song) })
        b.rowOpenYt.setOnClickListener(closing { SongLink.open(activity, song) })
        paintLike(b, TasteStore.isInterested(song))
        b.pillInterested.setOnClickListener {
            val on = TasteStore.toggleInterested(song)
            paintLike(b, on)
            if (on) toast(R.string.osheet_interested_done)
            dlg.dismiss()
        }
        b.pillNotInterested.setOnClickListener {
            TasteStore.hide(song); toast(R.string.osheet_hidden_done); dlg.dismiss()
            // Same shared slot as the online menu, so the feed redraws without the song.
            SongMenu.onHidden?.invoke()
        }

        // Ringtone and delete act on a file on the device; their group goes for online songs.
        (b.btnRingtone.parent as View).isVisible = !online
        b.btnDelete.isVisible = deletable
        b.btnRingtone.setOnClickListener(closing { setRingtone(song) })
        b.btnDelete.setOnClickListener(closing { askDelete(song) })

        // Info.
        b.artistSub.text = song.artist
        b.albumSub.text = song.album
        b.rowArtist.isVisible = onGoToArtist != null
        b.rowAlbum.isVisible = !isAlbumSong && song.album.isNotBlank()
        b.rowArtist.setOnClickListener(closing { onGoToArtist?.invoke(song) })
        b.rowAlbum.setOnClickListener(closing { onGoToAlbum(song) })
        // No caller offers a playlist route, so that row and the dividers around it stay hidden.
        b.rowPlaylist.isVisible = false; b.divPlaylist.isVisible = false; b.divAlbum.isVisible = false
        b.divArtist.isVisible = b.rowArtist.isVisible && b.rowAlbum.isVisible

        Sheets.present(dlg, b.root)
    }

    /** Filled accent heart while [song] is a favourite, outline otherwise. */
    private fun paintFav(img: ImageView, song: Song) {
        val on = PlayerState.isFavorite(song)
        img.setImageResource(if (on) R.drawable.ic_heart_filled else R.drawable.ic_heart)
        tint(img, if (on) R.color.accent else R.color.text_primary)
    }

    /** Accent on the Interested pill while the song is liked. */
    private fun paintLike(b: SheetSongBinding, on: Boolean) {
        tint(b.iconInterested, if (on) R.color.accent else R.color.text_primary)
        b.textInterested.setTextColor(color(if (on) R.color.accent else R.color.text_primary))
    }

    /** Shares the audio file of a local song, or the page link of an online one. */
    private fun share(song: Song) {
        val send = Intent(Intent.ACTION_SEND)
        if (song.isOnline) {
            send.type = "text/plain"
            send.putExtra(Intent.EXTRA_TEXT, "${song.title} - ${song.artist}\n${song.pageUrl}")
        } else {
            // The receiving app reads the MediaStore uri through the grant, not a permission.
            send.type = song.mimeType ?: "audio/*"
            send.putExtra(Intent.EXTRA_STREAM, song.uri)
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_title)))
    }

    /**
     * Makes [song] the default ringtone. Writing that setting needs WRITE_SETTINGS, which only
     * the user can grant on the system page; that page opens instead when it is missing.
     */
    private fun setRingtone(song: Song) {
        if (!Settings.System.canWrite(activity)) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.packageName)))
            return
        }
        val ok = runCatching { RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, song.uri) }.isSuccess
        toast(if (ok) R.string.ringtone_set else R.string.ringtone_failed)
    }

    /** Asks before the file goes, since a delete can't be undone. */
    private fun askDelete(song: Song) {
        PlaylistActions(activity).confirm(R.string.delete_title, activity.getString(R.string.delete_msg),
            R.string.delete_forever, R.drawable.ic_delete) { delete(song) }
    }

    /** Deletes [song]'s file through MediaStore and drops it from every list that holds it. */
    private fun delete(song: Song) {
        // Scoped storage refuses files that other apps made (RecoverableSecurityException is a
        // SecurityException); that is reported as a failure.
        val ok = try { activity.contentResolver.delete(song.uri, null, null) > 0 } catch (e: SecurityException) { false }
        if (ok) {
            // Favourites and playlists keep their own copies of the song.
            FavoritesStore.remove(song.id)
            PlaylistStore.removeEverywhere(song.id)
            SongRepository.notifyChanged(activity, song.id)
        }
        toast(if (ok) R.string.delete_done else R.string.delete_failed)
    }
}
