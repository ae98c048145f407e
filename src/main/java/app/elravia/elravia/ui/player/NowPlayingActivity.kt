package app.elravia.elravia.ui.player

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.LyricLine
import app.elravia.elravia.data.online.Lyrics
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.data.online.SyncNote
import app.elravia.elravia.databinding.ActivityNowPlayingBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.DiscSpinner
import app.elravia.elravia.ui.common.SkeletonLayout
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.haptic
import app.elravia.elravia.ui.common.setPlayPause

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.Locale

import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * The full player for [PlayerState.current]: art in the `now_style` look, seek bar, transport,
 * the sheets (queue, playback options, audio info, equalizer, sleep), the quality badge and the
 * lyrics card. Everything it shows is read from [PlayerState], so it follows changes made
 * anywhere else (mini player, notification, queue sheet).
 */
class NowPlayingActivity : AppCompatActivity() {

    /** What the lyrics card shows when it has no lines: still searching, none found, no answer. */
    enum class LyricsUi { LOADING, NONE, ERROR }

    /** The screen's views; [HoldSeekStep] writes the hold target into [ActivityNowPlayingBinding.timeNow]. */
    internal lateinit var b: ActivityNowPlayingBinding
        private set

    /** Main-thread handler for the progress ticker and [HoldSeekStep]'s repeats. */
    internal val main = Handler(Looper.getMainLooper())

    /** Song the lyrics card was last asked for; a fetch for any other song is dropped on arrival. */
    internal var lyricsId: Long? = null

    /** Online songs whose specs lookup is running, so one song is never looked up twice at once. */
    internal val specsLoading = mutableSetOf<Long>()

    /** Specs of online songs seen on this screen, kept so going back to a song shows them at once. */
    internal val onlineSpecs = mutableMapOf<Long, OnlineRepository.OnlineSpecs>()

    /** Song the badge shows; null forces the next [updateQuality] to redraw it. */
    internal var qualityKey: String? = null

    private val listener: () -> Unit = { render() }
    /** `now_style`: 0 cover, 1 vinyl, 2 turntable, 3 cassette. Read once, as Settings can't change under this screen. */
    private var style = 0
    /** Turns the record of the vinyl and turntable styles; null for the others. */
    private var spinner: DiscSpinner? = null
    private var shownId: Long? = null
    /** True while the finger is on the seek bar, so the ticker doesn't pull the thumb back. */
    private var seeking = false
    private var lyricsShown = false
    /** Lines on the card, or null while a state (loading, none, error) is shown instead. */
    private var lyrics: Lyrics? = null
    /** User sync offset added to the position when picking the line; reset for every song. */
    private var offsetMs = 0L
    private val lyricsAdapter = LyricsAdapter()
    /** Screen y of the mini player's top; a lift moves the page's top up from there. */
    private var liftTop = 0f

    private val ticker = object : Runnable {
        override fun run() {
            updateProgress()
            updateLyricsLine()
            // Four times a second keeps the seconds and the lyric line on time without a busy loop.
            main.postDelayed(this, 250L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen can be the first one of a restored task, before MainActivity set these up;
        // each init ignores repeat calls.
        SettingsStore.init(applicationContext)
        PlayerState.init(applicationContext)
        b = ActivityNowPlayingBinding.inflate(layoutInflater)
        setContentView(b.root)
        live = this

        // Same status/nav bar icon choice as MainActivity: dark icons on the light theme.
        val night = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !night
            isAppearanceLightNavigationBars = !night
        }

        applyStyle()
        setupControls()
        setupLyrics()
        setupSwipe()

        // The page stands in for the mini player while it is open.
        miniHide?.invoke(true)
        val follow = intent.getBooleanExtra("follow_finger", false)
        if (follow) {
            // A lift let go before the page existed: the gesture was a cancel.
            if (dropped) { dropped = false; finish(); return }
            liftTop = intent.getIntArrayExtra("mini_rect")?.getOrNull(1)?.toFloat()
                ?: resources.displayMetrics.heightPixels.toFloat()
            applyLift()
        }
        // Covered now, unless a lift is still under way; release() covers then.
        if (!follow || lift == null) coverCallback?.invoke()
        setLyricsShown(intent.getBooleanExtra(EXTRA_LYRICS, false))
    }

    override fun onStart() {
        super.onStart()
        PlayerState.addListener(listener)
        render()
        // Removing first keeps a repeated start from running two tickers.
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    override fun onStop() {
        super.onStop()
        PlayerState.removeListener(listener)
        main.removeCallbacks(ticker)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also stops a hold-seek that was running when the screen went away.
        main.removeCallbacksAndMessages(null)
        spinner?.release()
        // A newer page may already be live; only the last one hands the mini player back.
        if (live === this) {
            live = null
            if (isFinishing) {
                miniHide?.invoke(false)
                miniHide = null
                coverCallback = null
            }
        }
    }

    /** Shows the art frame that `now_style` picks and hides the other three. */
    private fun applyStyle() {
        style = SettingsStore.nowPlayingStyle.coerceIn(0, 3)
        b.art.isVisible = style == 0
        b.vinylCard.isVisible = style == 1
        b.turntable.isVisible = style == 2
        b.cassette.isVisible = style == 3
        spinner = when (style) {
            1 -> DiscSpinner(b.vinylDisc)
            2 -> DiscSpinner(b.turntableDisc)
            else -> null
        }
    }

    /** Loads the song's art into the views of the shown style only. */
    private fun loadArt(song: Song) {
        when (style) {
            1 -> { ArtLoader.load(b.vinylCover, song, 1024); ArtLoader.load(b.vinylDiscArt, song, 256) }
            2 -> ArtLoader.load(b.turntableDiscArt, song, 512)
            3 -> ArtLoader.load(b.cassetteCover, song, 1024)
            else -> ArtLoader.load(b.art, song, 1024)
        }
    }

    /** The song's sheet; its album and artist rows open those pages in the main screen. */
    private fun showMenu(song: Song) {
        fun openMain(extras: Intent.() -> Unit) = startActivity(Intent(this, MainActivity::class.java).apply(extras))
        SongSheet(this, { EqualizerSheet(this).show() }, { SleepSheet(this).show() }, { setLyricsShown(true) },
            { openMain { putExtra(MainActivity.EXTRA_ALBUM_NAME, it.album); putExtra(MainActivity.EXTRA_ALBUM_ID, it.albumId) } },
            { openMain { putExtra(MainActivity.EXTRA_ARTIST_NAME, it.artist); putExtra(MainActivity.EXTRA_ARTIST_ONLINE, it.isOnline) } },
        ).show(song, false)
    }

    private fun setupControls() {
        b.title.isSelected = true
        b.btnBack.setOnClickListener { finish() }
        b.btnPlay.setOnClickListener { it.haptic(HapticFeedbackConstants.CONTEXT_CLICK); PlayerState.toggle() }
        holdSeek(b.btnPrev, -1) { PlayerState.previous() }
        holdSeek(b.btnNext, 1) { PlayerState.next() }
        b.btnShuffle.setOnClickListener { PlayerState.toggleShuffle() }
        b.btnRepeat.setOnClickListener { PlayerState.cycleRepeat() }
        b.btnFav.setOnClickListener { PlayerState.current?.let { PlayerState.toggleFavorite(it) } }
        b.btnQueue.setOnClickListener { QueueSheet(this).show() }
        b.btnSpeed.setOnClickListener { PlaybackSheet(this).show() }
        b.btnInfo.setOnClickListener { PlayerState.current?.let { FileSpecsSheet(this).show(it) } }
        b.btnEq.setOnClickListener { EqualizerSheet(this).show() }
        b.btnSleep.setOnClickListener { SleepSheet(this).show() }
        b.btnLyrics.setOnClickListener { setLyricsShown(!lyricsShown) }
        b.btnMore.setOnClickListener { PlayerState.current?.let(::showMenu) }

        b.seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) b.timeNow.text = format(progress.toLong())
            }
            override fun onStartTrackingTouch(s: SeekBar) { seeking = true }
            override fun onStopTrackingTouch(s: SeekBar) {
                seeking = false
                PlayerState.seekTo(s.progress.toLong())
            }
        })
    }

    /**
     * A tap on [v] runs [tap]; holding it seeks in direction [dir] through [HoldSeekStep] until the
     * finger lifts. A handled long press makes the view skip its click, so a hold never also skips.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun holdSeek(v: View, dir: Int, tap: () -> Unit) {
        val down = Ref.BooleanRef()
        val held = Ref.LongRef()
        val target = Ref.LongRef()
        val step = HoldSeekStep(down, held, target, dir, this)
        v.setOnClickListener { it.haptic(HapticFeedbackConstants.CONTEXT_CLICK); tap() }
        v.setOnLongClickListener {
            down.element = true
            held.element = 0L
            target.element = PlayerState.positionMs()
            main.post(step)
            true
        }
        v.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                down.element = false
                main.removeCallbacks(step)
            }
            // Not consumed, so the view's own click and long-press handling still run.
            false
        }
    }

    /** A sideways fling on the art changes track while `swipe_change_v2` is on. */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupSwipe() {
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down is what lets the detector see the fling at all.
            override fun onDown(e: MotionEvent) = true
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Mostly vertical flings are left alone.
                if (abs(velocityX) <= abs(velocityY)) return false
                // Swiping left brings the next song in from the right.
                if (velocityX < 0) PlayerState.next() else PlayerState.previous()
                return true
            }
        })
        // Read at touch time, so the setting needs no listener.
        b.artHolder.setOnTouchListener { _, e -> SettingsStore.swipeChange && detector.onTouchEvent(e) }
    }

    /** Refreshes everything that depends on the song or the play state; runs on every player change. */
    private fun render() {
        // Nothing left to show, for example after the notification's close.
        val song = PlayerState.current ?: run { finish(); return }
        if (shownId != song.id) {
            shownId = song.id
            b.title.text = song.title
            b.artist.text = song.artist
            loadArt(song)
            updateQuality(song)
            // An offset fitted to one song's lyrics means nothing for the next.
            offsetMs = 0L
            b.offsetBar.visibility = View.GONE
            if (lyricsShown) loadLyrics(song, false)
        }
        val playing = PlayerState.isPlaying
        b.btnPlay.setPlayPause(playing)
        spinner?.setSpinning(playing)
        b.btnFav.setImageResource(
            if (PlayerState.isFavorite(song)) R.drawable.ic_heart_filled else R.drawable.ic_heart,
        )
        // Off modes are dimmed rather than swapped, so the button keeps its place and shape.
        b.btnShuffle.alpha = if (PlayerState.shuffleOn) 1f else OFF_ALPHA
        val repeat = PlayerState.repeatMode
        b.btnRepeat.setImageResource(
            if (repeat == Player.REPEAT_MODE_ONE) R.drawable.ic_repeat_one else R.drawable.ic_repeat,
        )
        b.btnRepeat.alpha = if (repeat == Player.REPEAT_MODE_OFF) OFF_ALPHA else 1f
        updateProgress()
    }

    private fun updateProgress() {
        val dur = PlayerState.durationMs()
        // The bar counts in milliseconds; at least 1 so an unknown length draws an empty bar.
        val max = dur.toInt().coerceAtLeast(1)
        if (b.seek.max != max) b.seek.max = max
        b.timeTotal.text = format(dur)
        if (seeking) return
        val pos = PlayerState.positionMs()
        b.seek.progress = pos.toInt()
        b.timeNow.text = format(pos)
    }

    /** Time as `m:ss`; minutes aren't wrapped into hours, so 62 minutes reads "62:05". */
    internal fun format(ms: Long): String {
        val s = ms.coerceAtLeast(0L) / 1000
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    /**
     * Redraws the quality badge for [song] unless it already shows it: format and spec when
     * `player_specs` is on, the HQ mark when `hd_badge` is on and the song qualifies. Local songs
     * are read from the file off the main thread; online ones wait for [fetchSpecs], which calls
     * back here.
     */
    internal fun updateQuality(song: Song) {
        val key = song.id.toString()
        if (qualityKey == key) return
        qualityKey = key
        b.qualityBadge.visibility = View.GONE
        if (!SettingsStore.playerSpecs && !SettingsStore.hdBadge) return
        if (song.isOnline) {
            val specs = onlineSpecs[song.id]
            if (specs == null) {
                val url = song.pageUrl ?: return
                if (specsLoading.add(song.id)) lifecycleScope.launch { fetchSpecs(url, song) }
                return
            }
            // 160 kbps is the top stream tier the app offers (the "high" streaming choice).
            showQuality(specs.format, if (specs.kbps > 0) "${specs.kbps} kbps" else null, specs.kbps >= 160)
        } else {
            lifecycleScope.launch {
                val tech = withContext(Dispatchers.IO) { readTech(song) }
                // The song may have changed while the file was read.
                if (qualityKey != key) return@launch
                val lossless = song.formatText in LOSSLESS
                // Sample rate and depth say more than bitrate for lossless files, and the other
                // way round for lossy ones.
                val spec = if (lossless) tech.rateText ?: tech.bitrateText else tech.bitrateText ?: tech.rateText
                showQuality(tech.format ?: song.formatText, spec, lossless || song.bitrate >= 320_000)
            }
        }
    }

    private fun showQuality(format: String?, spec: String?, hq: Boolean) {
        val specs = SettingsStore.playerSpecs
        b.qFmt.text = format
        b.qFmt.isVisible = specs && !format.isNullOrBlank()
        b.qSpec.text = spec
        b.qSpec.isVisible = specs && spec != null
        b.qHq.isVisible = SettingsStore.hdBadge && hq
        b.qualityBadge.isVisible = b.qFmt.isVisible || b.qSpec.isVisible || b.qHq.isVisible
    }

    private fun setupLyrics() {
        b.lyricsList.layoutManager = LinearLayoutManager(this)
        b.lyricsList.adapter = lyricsAdapter
        b.resyncBtn.setOnClickListener { PlayerState.current?.let { loadLyrics(it, true) } }
        b.syncBtn.setOnClickListener { b.offsetBar.isVisible = !b.offsetBar.isVisible; showOffset() }
        b.offMinus.setOnClickListener { offsetMs -= 500L; showOffset() }
        b.offPlus.setOnClickListener { offsetMs += 500L; showOffset() }
        b.offReset.setOnClickListener { offsetMs = 0L; showOffset() }
        b.offClose.setOnClickListener { b.offsetBar.visibility = View.GONE }
    }

    /** Shows the offset ("+0.5 s") and moves the highlight to the line it now points at. */
    private fun showOffset() {
        b.offValue.text = String.format(Locale.US, "%+.1f s", offsetMs / 1000f)
        updateLyricsLine()
    }

    /** Opens or closes the lyrics card; opening fetches the current song's lyrics if not yet there. */
    private fun setLyricsShown(on: Boolean) {
        lyricsShown = on
        b.lyricsCard.isVisible = on
        b.btnLyrics.isSelected = on
        val song = PlayerState.current ?: return
        if (on && lyricsId != song.id) loadLyrics(song, false)
    }

    /** Starts a lyrics lookup for [song]; [force] skips the caches and asks the service again. */
    private fun loadLyrics(song: Song, force: Boolean) {
        // fetchLyrics drops its result unless lyricsId still names this song.
        lyricsId = song.id
        showLyricsState(LyricsUi.LOADING, song)
        lifecycleScope.launch { fetchLyrics(song, force) }
    }

    /** Puts [lyrics] on the card, labelled by how well they are timed. */
    internal fun showLyrics(lyrics: Lyrics) {
        this.lyrics = lyrics
        b.lyricsSkeleton.stop()
        b.lyricsSkeleton.visibility = View.GONE
        b.lyricsState.visibility = View.GONE
        b.lyricsList.visibility = View.VISIBLE
        b.lyricsLabel.setText(
            when {
                lyrics.synced && lyrics.note == SyncNote.LOOSE -> R.string.lyrics_synced_loose
                lyrics.synced -> R.string.lyrics_synced
                lyrics.note == SyncNote.OFF -> R.string.lyrics_plain_off
                else -> R.string.lyrics_plain
            },
        )
        // Only timed lines can be shifted; badly timed ones can be looked up again.
        b.syncBtn.isVisible = lyrics.synced
        b.resyncBtn.isVisible = lyrics.note != SyncNote.OK
        lyricsAdapter.submit(lyrics.lines, lyrics.synced)
        b.lyricsList.scrollToPosition(0)
        updateLyricsLine()
    }

    /** Shows [state] on the card instead of lines; none and error offer a retry for [song]. */
    internal fun showLyricsState(state: LyricsUi, song: Song) {
        lyrics = null
        lyricsAdapter.submit(emptyList(), false)
        b.lyricsList.visibility = View.GONE
        b.syncBtn.visibility = View.GONE
        b.resyncBtn.visibility = View.GONE
        b.offsetBar.visibility = View.GONE
        b.lyricsLabel.setText(R.string.lyrics_title)
        val loading = state == LyricsUi.LOADING
        b.lyricsSkeleton.isVisible = loading
        if (loading) b.lyricsSkeleton.show(SkeletonLayout.Kind.LYRICS) else b.lyricsSkeleton.stop()
        b.lyricsState.isVisible = !loading
        if (loading) return
        val none = state == LyricsUi.NONE
        b.lyricsStateIcon.setImageResource(if (none) R.drawable.ic_lyrics else R.drawable.ic_wifi_off)
        b.lyricsStateTitle.setText(if (none) R.string.lyrics_none else R.string.lyrics_error)
        b.lyricsStateSub.setText(if (none) R.string.lyrics_none_sub else R.string.lyrics_error_sub)
        b.lyricsRetry.visibility = View.VISIBLE
        // Forced, so a "none" remembered for the song doesn't answer the retry from memory.
        b.lyricsRetry.setOnClickListener { loadLyrics(song, true) }
    }

    /** Highlights the synced line at the position (plus the offset) and scrolls it into place. */
    private fun updateLyricsLine() {
        val l = lyrics ?: return
        if (!l.synced || !lyricsShown) return
        val pos = PlayerState.positionMs() + offsetMs
        val i = l.lines.indexOfLast { it.timeMs in 0..pos }
        if (i == lyricsAdapter.active) return
        lyricsAdapter.setActive(i)
        if (i < 0) return
        val scroller = CenterSmoothScroller(this)
        scroller.targetPosition = i
        b.lyricsList.layoutManager?.startSmoothScroll(scroller)
    }

    /** Lyrics lines as plain text rows; the playing line of synced lyrics is drawn brighter. */
    private class LyricsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var lines: List<LyricLine> = emptyList()
        private var synced = false
        /** Index of the playing line; -1 before the first line starts. */
        var active = -1
            private set

        @SuppressLint("NotifyDataSetChanged")
        fun submit(lines: List<LyricLine>, synced: Boolean) {
            this.lines = lines
            this.synced = synced
            active = -1
            notifyDataSetChanged()
        }

        fun setActive(index: Int) {
            val old = active
            active = index
            if (old >= 0) notifyItemChanged(old)
            if (index >= 0) notifyItemChanged(index)
        }

        override fun getItemCount() = lines.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val ctx = parent.context
            val tv = TextView(ctx).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                setPadding(0, ctx.dp(6), 0, ctx.dp(6))
                textSize = 18f
            }
            return object : RecyclerView.ViewHolder(tv) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val tv = holder.itemView as TextView
            tv.text = lines[position].text
            // Plain lyrics have no playing line, so all of them read as current.
            val lit = !synced || position == active
            tv.setTextColor(ContextCompat.getColor(tv.context, if (lit) R.color.text_primary else R.color.text_secondary))
        }
    }

    /** Moves the page's top to follow the finger of a lift from the mini player. */
    private fun applyLift() {
        // With the lift released (null) the page sits where it belongs.
        b.page.translationY = liftTop * (1f - (lift ?: 1f))
    }

    /** Ends a lift: the page covers the screen when [open], otherwise it closes. */
    private fun settle(open: Boolean) {
        if (open) {
            b.page.translationY = 0f
            coverCallback?.invoke()
        } else {
            finish()
        }
    }

    companion object {
        private const val EXTRA_LYRICS = "show_lyrics"
        /** Alpha of a shuffle or repeat button that is off. */
        private const val OFF_ALPHA = 0.4f
        /** Short format names (as [Song.formatText] gives them) of lossless files, which count as HQ. */
        private val LOSSLESS = setOf("FLAC", "WAV", "ALAC", "AIFF", "APE", "WV")

        /** Hides (true) or shows again (false) the mini player that opened the page. */
        var miniHide: ((Boolean) -> Unit)? = null

        /** Run once the page covers the screen, so the mini player can drop its lift offset. */
        var coverCallback: (() -> Unit)? = null

        /** The page on screen, for the lift calls that arrive from the mini player's touch stream. */
        private var live: NowPlayingActivity? = null

        /** Progress 0..1 of a running lift; null when no finger is lifting the page. */
        private var lift: Float? = null

        /** A lift was cancelled before its page was created; that page closes at once. */
        private var dropped = false

        /** Starts a lift; called just before the page is launched with `follow_finger`. */
        fun beginFollow() {
            lift = 0f
            dropped = false
        }

        /** The lift's progress; the page's top moves from the mini player (0) to the screen top (1). */
        fun follow(progress: Float) {
            lift = progress
            live?.takeUnless { it.isFinishing }?.applyLift()
        }

        /**
         * The finger let go: the page opens fully when [open], otherwise it closes. [velocity] is
         * not used, as the page settles without an animation of its own.
         */
        fun release(open: Boolean, @Suppress("UNUSED_PARAMETER") velocity: Float) {
            lift = null
            val page = live?.takeUnless { it.isFinishing }
            if (page != null) page.settle(open) else dropped = !open
        }

        /**
         * Opens the screen with the lyrics card shown for [song]. The screen shows what plays, so
         * [song] starts first when it isn't the current one.
         */
        fun openWithLyrics(activity: Activity, song: Song) {
            if (PlayerState.current?.id != song.id) PlayerState.play(song)
            activity.startActivity(
                Intent(activity, NowPlayingActivity::class.java).putExtra(EXTRA_LYRICS, true),
            )
        }
    }
}
