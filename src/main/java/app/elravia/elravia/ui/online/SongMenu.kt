/*
 * Builds code-only bottom-sheet menus for online songs and for search-result playlists. Each view
 * tree is a vertical LinearLayout placed in a dialog from Sheets.create and shown with
 * Sheets.present. The public entry points unwrap the anchor view's context to find its Activity,
 * return quietly if there is none, and then build a one-shot sheet object that owns its dialog.
 * Each action closes that dialog and hands off to PlayerState, OnlineRepository, TasteStore,
 * SongLink or navigation. The shared onHidden callback is set by callers and is run after the song
 * sheet's hide action.
 */
package app.elravia.elravia.ui.online

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.data.online.TasteStore
import app.elravia.elravia.ui.artist.ArtistFragment
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.SongLink
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.listDuration
import app.elravia.elravia.ui.player.NowPlayingActivity
import app.elravia.elravia.ui.player.Sheets

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * "خيارات" bottom sheet for an online song: a header (art · title · metadata)
 * followed by a row of tiles, action rows, and the interest/dislike prefs at the bottom.
 */
object SongMenu {

    /** Called after a song is hidden. */
    var onHidden: (() -> Unit)? = null

    /**
     * Uses the view's own context for the short toast, so any view can trigger it without an
     * Activity lookup.
     */
    fun comingSoon(v: View) {
        Toast.makeText(v.context, R.string.coming_soon, Toast.LENGTH_SHORT).show()
    }

    fun show(anchor: View, song: Song, hideArtist: Boolean = false) {
        // Peels ContextWrapper layers until it reaches an Activity or a plain Context. A view
        // inflated through a theme wrapper around the activity resolves after one step. An
        // application context ends as null, and the call then does nothing.
        val activity = anchor.context.let { c -> var x = c; while (x is ContextWrapper && x !is Activity) x = x.baseContext; x as? Activity } ?: return
        Sheet(activity, song, hideArtist).show()
    }

    /** Opens the download sheet for one song. */
    fun download(anchor: View, song: Song) {
        // Same Activity lookup as show; if no Activity is found, neither the prefetch nor the
        // sheet happens.
        val activity = anchor.context.let { c -> var x = c; while (x is ContextWrapper && x !is Activity) x = x.baseContext; x as? Activity } ?: return
        // Start the lookup as the sheet opens.
        OnlineRepository.prefetch(song.pageUrl)
        DownloadSheet(activity, song).show()
    }

    /**
     * Opens the action sheet for a search-result playlist. [onOpen] is the
     * "view its tracks" route, reachable from the menu.
     */
    fun showPlaylist(anchor: View, hit: OnlineRepository.Hit, onOpen: () -> Unit) {
        // Same Activity lookup; if none is found, onOpen is never reachable from here.
        val activity = anchor.context.let { c -> var x = c; while (x is ContextWrapper && x !is Activity) x = x.baseContext; x as? Activity } ?: return
        PlaylistSheet(activity, hit, onOpen).show()
    }

    /** Playlist actions for one search-result playlist: play, shuffle, queue and open. */
    private class PlaylistSheet(
        private val activity: Activity,
        private val hit: OnlineRepository.Hit,
        private val onOpen: () -> Unit,
    ) {
        /**
         * Created once per sheet instance; show() fills it, and every action below dismisses this
         * same dialog.
         */
        private val dlg = Sheets.create(activity)
        private fun color(res: Int) = ContextCompat.getColor(activity, res)
        private fun toast(res: Int) { Toast.makeText(activity, res, Toast.LENGTH_SHORT).show() }
        /**
         * Builds a one-line label that ends in an ellipsis. The params -1 and -2 are MATCH_PARENT
         * width and WRAP_CONTENT height, which callers may replace or adjust.
         */
        private fun text(t: String, sp: Float, colorId: Int, bold: Boolean = false) = TextView(activity).apply {
            text = t; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color(colorId))
            if (bold) typeface = Typeface.DEFAULT_BOLD; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }

        /** Resolve [hit]'s songs, then run [block]. */
        private fun withSongs(block: (List<Song>) -> Unit) {
            // Dismisses first, so the sheet is already gone while songs load. If the activity is
            // not a LifecycleOwner, the method returns here and the action silently does nothing.
            dlg.dismiss()
            val owner = activity as? LifecycleOwner ?: return
            toast(R.string.osheet_pl_loading)
            owner.lifecycleScope.launch {
                // ensureActive rethrows when the lifecycle scope has been cancelled, so a
                // destroyed screen does not get the empty toast. Any other failure becomes an
                // empty list and shows the same message as a playlist that truly has no songs.
                val songs = try { OnlineRepository.playlistSongs(hit.url) } catch (e: Exception) { ensureActive(); emptyList() }
                // block only ever receives a non-empty list, which callers rely on.
                if (songs.isEmpty()) toast(R.string.osheet_pl_empty) else block(songs)
            }
        }

        /**
         * A full-width, 46dp tall clickable row: a 20dp icon tinted with tint, then a label that
         * takes the remaining width through weight 1.
         */
        private fun row(icon: Int, label: Int, tint: Int, click: () -> Unit): View =
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(activity, 22), 0, dp(activity, 18), 0)
                isClickable = true; isFocusable = true; setOnClickListener { click() }
                addView(ImageView(activity).apply {
                    setImageResource(icon)
                    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color(tint)))
                }, LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20)))
                addView(text(activity.getString(label), 14f, R.color.text_primary),
                    LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(activity, 16) })
                layoutParams = LinearLayout.LayoutParams(-1, dp(activity, 46))
            }

        fun show() {
            // The bottom padding keeps the last row clear of the sheet's edge.
            val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, 0, dp(activity, 14)) }
            // A 40×4dp centred bar drawn with bg_soft, used as the sheet's handle.
            root.addView(View(activity).apply { setBackgroundResource(R.drawable.bg_soft) }, LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 4)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(activity, 10) })

            // Header: the playlist's cover + title + subtitle.
            root.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(activity, 18), dp(activity, 10), dp(activity, 18), dp(activity, 10))
                addView(ShapeableImageView(activity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    shapeAppearanceModel = ShapeAppearanceModel.builder().setAllCornerSizes(dp(activity, 12).toFloat()).build()
                    // Loads the playlist thumbnail by URL, passing 128 as the size argument.
                    ArtLoader.loadUrl(this, hit.thumb, 128)
                }, LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)))
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text(hit.title, 14.5f, R.color.text_primary, bold = true))
                    addView(text(hit.subtitle, 12f, R.color.text_secondary).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(activity, 2) })
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(activity, 12) })
            })

            // While this playlist is playing the first row reads "Pause" and pauses
            // instead — otherwise it plays the playlist.
            val cached = OnlineRepository.cachedPlaylistSongs(hit.url)
            // The play state is known only when the playlist's songs are already cached. An
            // uncached playlist always shows Play, even if its songs happen to be playing.
            val listPlaying = cached != null && PlayerState.isListPlaying(cached)
            root.addView(row(if (listPlaying) R.drawable.ic_pause else R.drawable.ic_play,
                             if (listPlaying) R.string.opt_pause else R.string.osheet_play, R.color.accent) {
                // The cache is read again at click time, so songs cached after the sheet was built
                // still take the fast path that toggles play and pause without a fetch.
                OnlineRepository.cachedPlaylistSongs(hit.url)?.let {
                    dlg.dismiss(); PlayerState.playOrToggle(it)   // already loaded → flip play/pause
                } ?: withSongs { PlayerState.playOrToggle(it) }   // else resolve, then play
            })
            root.addView(row(R.drawable.ic_shuffle, R.string.osheet_pl_shuffle, R.color.text_secondary) {
                // Plays a shuffled copy starting from its first song; first() cannot fail because
                // withSongs skips empty lists.
                withSongs { it.shuffled().let { q -> PlayerState.play(q.first(), q) } }
            })
            root.addView(row(R.drawable.ic_queue, R.string.osheet_queue, R.color.text_secondary) {
                // Queues the songs one at a time in resolved order, with a single toast at the end
                // rather than one per song.
                withSongs { songs -> songs.forEach { PlayerState.addToQueue(it) }; toast(R.string.added_queue) }
            })
            root.addView(row(R.drawable.ic_playlist_list, R.string.osheet_pl_open, R.color.text_secondary) {
                dlg.dismiss(); onOpen()
            })

            // Called only after all rows are attached, so the sheet opens fully built.
            Sheets.present(dlg, root)
        }
    }

    private class Sheet(
        private val activity: Activity,
        private val song: Song,
        private val hideArtist: Boolean,
    ) {
        /**
         * One dialog per Sheet; each tile, row and pill closes it after acting.
         */
        private val dlg = Sheets.create(activity)
        private fun color(res: Int) = ContextCompat.getColor(activity, res)
        private fun tint(v: ImageView, colorRes: Int) { ImageViewCompat.setImageTintList(v, ColorStateList.valueOf(color(colorRes))) }
        /**
         * Formats the string resource with args before toasting, for messages that take
         * placeholders.
         */
        private fun toast(res: Int, vararg args: Any?) { Toast.makeText(activity, activity.getString(res, *args), Toast.LENGTH_SHORT).show() }

        fun show() {
            val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, 0, dp(activity, 14)) }
            root.addView(View(activity).apply { setBackgroundResource(R.drawable.bg_soft) }, LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 4)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(activity, 10) })
            root.addView(header())
            root.addView(tiles())
            // The artist row appears only when the song has a non-blank artist and the caller did
            // not ask to hide it, for example when already on that artist's page.
            if (song.artist.isNotBlank() && !hideArtist) root.addView(row(R.drawable.ic_person, R.string.go_artist) { goArtist() })
            // Open the player on its lyrics tab.
            root.addView(row(R.drawable.ic_lyrics, R.string.row_lyrics) {
                dlg.dismiss()
                NowPlayingActivity.openWithLyrics(activity, song)
            })
            root.addView(row(R.drawable.ic_queue, R.string.osheet_queue) { PlayerState.addToQueue(song); toast(R.string.added_queue); dlg.dismiss() })
            root.addView(row(R.drawable.ic_playlist_list, R.string.osheet_playlist) { pickPlaylist() })
            root.addView(row(R.drawable.ic_download, R.string.osheet_download) { dlg.dismiss(); DownloadSheet(activity, song).show() })
            root.addView(row(R.drawable.ic_link, R.string.osheet_copy_link) { SongLink.copy(activity, song); dlg.dismiss() })
            root.addView(row(R.drawable.ic_youtube, R.string.osheet_open_yt, tinted = false) { SongLink.open(activity, song); dlg.dismiss() })
            root.addView(prefs())

            // Starts the page lookup while the sheet is on screen, so Download and other
            // page-based actions may find it ready.
            OnlineRepository.prefetch(song.pageUrl)
            Sheets.present(dlg, root)
        }

        /** Header: rounded art · title · "Artist • duration • stream label". */
        private fun header(): View = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(activity, 18), dp(activity, 10), dp(activity, 18), dp(activity, 10))
            addView(ShapeableImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                shapeAppearanceModel = ShapeAppearanceModel.builder().setAllCornerSizes(dp(activity, 12).toFloat()).build()
                ArtLoader.load(this, song, 128)
            }, LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)))
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(song.title, 14.5f, R.color.text_primary, bold = true))
                // For artist "A" and duration "3:05", this gives "A • 3:05 • " followed by the
                // stream label. When listDuration returns empty, the middle part is skipped and
                // the text becomes "A • " plus the label.
                val meta = buildString {
                    append(song.artist)
                    val dur = listDuration(song); if (dur.isNotEmpty()) append(" • ").append(dur)
                    append(" • ").append(activity.getString(R.string.online_stream_meta))
                }
                addView(text(meta, 12f, R.color.text_secondary).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(activity, 2) })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(activity, 12) })
        }

        private fun text(t: String, sp: Float, colorId: Int, bold: Boolean = false) = TextView(activity).apply {
            text = t; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color(colorId))
            if (bold) typeface = Typeface.DEFAULT_BOLD; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }

        /** Tiles: Play · Next · Favorite · Share. */
        private fun tiles(): View {
            val row = LinearLayout(activity).apply { setPadding(dp(activity, 18), dp(activity, 2), dp(activity, 10), dp(activity, 8)) }
            // Tile 1 is Play or Pause depending on whether THIS song is what's playing.
            val nowPlaying = PlayerState.current?.id == song.id && PlayerState.isPlaying
            val tile = tile(row, if (nowPlaying) R.drawable.ic_pause else R.drawable.ic_play,
                if (nowPlaying) R.string.osheet_pause else R.string.osheet_play) { _, _ -> PlayerState.tap(song); dlg.dismiss() }
            // Play is drawn in the accent colour.
            tint(tile.first, R.color.accent)
            tile(row, R.drawable.ic_next, R.string.osheet_play_next) { _, _ -> PlayerState.playNext(song); toast(R.string.osheet_play_next_done); dlg.dismiss() }
            // Toggles the favourite first, then repaints and picks the toast from the new state,
            // so adding shows fav_on and removing shows fav_off.
            val favTile = tile(row, R.drawable.ic_heart, R.string.osheet_favorite) { img, tv -> PlayerState.toggleFavorite(song); paintFav(img, tv); toast(if (PlayerState.isFavorite(song)) R.string.osheet_fav_on else R.string.osheet_fav_off); dlg.dismiss() }
            // Paints the starting favourite state, because tile() always starts with the plain
            // heart and the default label.
            paintFav(favTile.first, favTile.second)
            tile(row, R.drawable.ic_share, R.string.osheet_share) { _, _ -> share(); dlg.dismiss() }
            return row
        }

        /** Adds a tile to [row]; returns its icon + label views. */
        private fun tile(row: LinearLayout, icon: Int, label: Int, click: (ImageView, TextView) -> Unit): Pair<ImageView, TextView> {
            // A vertical cell with its content centred on the soft background; the whole cell
            // takes the click.
            val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setBackgroundResource(R.drawable.bg_soft) }
            val img = ImageView(activity).apply { setImageResource(icon); tint(this, R.color.text_primary) }
            val tv = text(activity.getString(label), 11f, R.color.text_primary).apply { gravity = Gravity.CENTER }
            col.addView(img, LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20)))
            col.addView(tv, (tv.layoutParams as LinearLayout.LayoutParams).apply { topMargin = dp(activity, 4) })
            col.setOnClickListener { click(img, tv) }
            // Weight 1 with width 0 makes the four tiles equal in width. Each has an 8dp end
            // margin, which balances against the row's smaller right padding.
            row.addView(col, LinearLayout.LayoutParams(0, dp(activity, 58), 1f).apply { marginEnd = dp(activity, 8) })
            return img to tv
        }

        /**
         * Reads the state from PlayerState on every call instead of tracking it locally, so the
         * icon, tint, label and colour all follow the stored value.
         */
        private fun paintFav(img: ImageView, tv: TextView) {
            val on = PlayerState.isFavorite(song)
            img.setImageResource(if (on) R.drawable.ic_heart_filled else R.drawable.ic_heart)
            tint(img, if (on) R.color.accent else R.color.text_primary)
            tv.text = activity.getString(if (on) R.string.osheet_favorited else R.string.osheet_favorite)
            tv.setTextColor(color(if (on) R.color.accent else R.color.text_primary))
        }

        /**
         * Like the playlist row but 42dp tall. tinted = false keeps the icon's own colours, which
         * the YouTube row uses.
         */
        private fun row(icon: Int, label: Int, tinted: Boolean = true, click: () -> Unit): View = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(activity, 22), 0, dp(activity, 18), 0)
            isClickable = true; isFocusable = true; setOnClickListener { click() }
            addView(ImageView(activity).apply { setImageResource(icon); if (tinted) tint(this, R.color.text_secondary) }, LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20)))
            addView(text(activity.getString(label), 14f, R.color.text_primary), LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(activity, 16) })
            layoutParams = LinearLayout.LayoutParams(-1, dp(activity, 42))
        }

        /** Interested (Like) + Not interested (Hide) pills. */
        private fun prefs(): View = LinearLayout(activity).apply {
            setPadding(dp(activity, 18), dp(activity, 8), dp(activity, 10), 0)
            // A local helper. Its addView and the outer apply receiver both refer to the prefs
            // layout, so each pill is added to it in call order and shares the width equally. It
            // returns the views so the caller can repaint them.
            fun pill(icon: Int, label: Int, click: (View, ImageView, TextView) -> Unit): Triple<View, ImageView, TextView> {
                val pill = LinearLayout(activity).apply { gravity = Gravity.CENTER; setBackgroundResource(R.drawable.bg_soft) }
                val img = ImageView(activity).apply { setImageResource(icon); tint(this, R.color.text_primary) }
                val tv = text(activity.getString(label), 13f, R.color.text_primary, bold = false).apply {
                    layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(activity, 8) }
                }
                pill.addView(img, LinearLayout.LayoutParams(dp(activity, 18), dp(activity, 18)))
                pill.addView(tv)
                pill.setOnClickListener { click(pill, img, tv) }
                addView(pill, LinearLayout.LayoutParams(0, dp(activity, 42), 1f).apply { marginEnd = dp(activity, 8) })
                return Triple(pill, img, tv)
            }
            val like = pill(R.drawable.ic_thumb_up, R.string.osheet_interested) { _, img, tv ->
                val on = TasteStore.toggleInterested(song)
                paintLike(img, tv, on)
                if (on) toast(R.string.osheet_interested_done)
                dlg.dismiss()
            }
            // The starting colour comes from TasteStore, because pill() always starts untinted.
            paintLike(like.second, like.third, TasteStore.isInterested(song))
            pill(R.drawable.ic_block, R.string.osheet_not_interested) { _, _, _ ->
                TasteStore.hide(song); toast(R.string.osheet_hidden_done); dlg.dismiss()
                // Runs after the dialog closes so the caller can refresh its list; if no callback
                // is set, nothing more happens.
                onHidden?.invoke()
            }
        }

        /**
         * Changes only colours; unlike paintFav, the icon and label text stay the same.
         */
        private fun paintLike(img: ImageView, tv: TextView, on: Boolean) {
            tint(img, if (on) R.color.accent else R.color.text_primary)
            tv.setTextColor(color(if (on) R.color.accent else R.color.text_primary))
        }

        /** Opens the playlist picker for this song. */
        private fun pickPlaylist() {
            dlg.dismiss()
            val host = activity as? AppCompatActivity
            // The playlist picker needs an AppCompatActivity, so any other host gets a toast
            // instead.
            if (host == null) { toast(R.string.osheet_no_playlist); return }
            // Fully qualified because the nested PlaylistSheet in this object would otherwise
            // shadow the player's class of the same name.
            app.elravia.elravia.ui.player.PlaylistSheet(host).show(song)
        }

        /**
         * Dismisses even when the host is not an AppCompatActivity, in which case the sheet simply
         * closes without navigating.
         */
        private fun goArtist() { dlg.dismiss(); val host = activity as? AppCompatActivity ?: return; ArtistFragment.open(host.supportFragmentManager, song.artist, true) }

        private fun share() {
            // Plain-text share such as "Title - Artist" followed by a newline and the page URL.
            val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "${song.title} - ${song.artist}\n${song.pageUrl}") }
            // Wrapping the intent in a chooser makes the system show an app picker titled with
            // share_title, rather than sending straight to a default app.
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_title)))
        }
    }
}
