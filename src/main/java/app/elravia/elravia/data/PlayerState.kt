package app.elravia.elravia.data

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.elravia.elravia.data.online.LyricsRepository
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.playback.AppExit
import app.elravia.elravia.playback.EqualizerManager
import app.elravia.elravia.playback.PlaybackService
import app.elravia.elravia.widget.WidgetStore
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * App-wide playback state backed by a MediaController to PlaybackService.
 * The last playback is saved and restored on start.
 */
object PlayerState {

    private var appContext: Context? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Current track shown in the UI.
    var current: Song? = null
        private set
    // List set by setQueue; default source for play() and for Prev/Next with nothing loaded.
    private var queue: List<Song> = emptyList()

    var isPlaying = false
        private set
    /** [isPlaying] in call form, for the callers that use it; its JVM name keeps it apart from the getter. */
    @JvmName("playingNow") fun isPlaying() = isPlaying
    var isBuffering = false
        private set
    private var dismissed = false

    // State restored from disk: shown in the bar, but NOT the player's real state.
    // play() starts a new song; toggle() on the restored song does a real resume.
    private var restored: WidgetStore.Saved? = null

    private var sleepJob: Job? = null

    /** When the sleep timer is active: epoch ms of end, 0 = off. */
    var sleepEndsAt = 0L
        private set
    var sleepMinutes = 0
        private set

    /** Waiting for the current track to end before pausing. */
    var sleepEndOfTrack = false
        private set

    fun init(context: Context) {
        // Repeat calls are ignored, so stores and listeners are set up once.
        if (appContext != null) return
        val app = context.applicationContext
        appContext = app
        (app as? Application)?.let { AppExit.register(it) }
        FavoritesStore.init(app)
        PlaylistStore.init(app)
        FavoritesStore.onChanged = { notifyChanged() }
        SongRepository.addChangeListener { _ ->
            val everything = SongRepository.everything
            FavoritesStore.syncLocal(everything)
            PlaylistStore.syncLocal(everything)
        }
        EqualizerManager.init(app)
        OnlineRepository.init(app)
        LyricsRepository.init(app)
        WidgetStore.load(app)?.let { saved ->
            restored = saved
            current = saved.song
            queue = saved.queue
        }
        connect()
    }

    private fun connect() {
        val app = appContext ?: return
        // Stops parallel builds while a connection is pending; the flag is cleared in the future's
        // listener.
        if (connecting) return
        connecting = true
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val future: ListenableFuture<MediaController> = MediaController.Builder(app, token)
            .setListener(object : MediaController.Listener {
                override fun onDisconnected(controller: MediaController) {
                    // Identity check: a late disconnect from an old controller must not clear a
                    // newer one.
                    if (PlayerState.controller === controller) PlayerState.controller = null
                    isPlaying = false
                    isBuffering = false
                    notifyChanged()
                }
            })
            .buildAsync()
        future.addListener({
            connecting = false
            // A failed connection leaves controller null and pending untouched, and shows playback
            // as stopped; connecting is already reset, so the next withController call retries.
            val c = runCatching { future.get() }.getOrNull() ?: run {
                isPlaying = false
                isBuffering = false
                notifyChanged()
                return@addListener
            }
            // Repeat is reset to OFF on every new connection, so a mode chosen before a reconnect
            // does not carry over.
            c.repeatMode = Player.REPEAT_MODE_OFF
            c.addListener(playerListener)
            controller = c
            syncPlayState()
            // Run what was waiting for the connection
            val queued = pending.toList()
            pending.clear()
            queued.forEach { it(c) }
        }, ContextCompat.getMainExecutor(app))
    }

    /** Sets a sleep timer: after [minutes] the player will pause. 0 = cancel. */
    fun setSleepTimer(minutes: Int) {
        // This also cancels an end-of-track poll, because both modes share sleepJob.
        sleepJob?.cancel()
        sleepEndOfTrack = false
        if (minutes <= 0) {
            sleepEndsAt = 0L
            sleepMinutes = 0
        } else {
            // Long math: 90 minutes gives 5,400,000 ms, and large minute counts cannot overflow
            // Int.
            val ms = minutes * 60_000L
            sleepMinutes = minutes
            sleepEndsAt = System.currentTimeMillis() + ms
            sleepJob = scope.launch {
                delay(ms)
                sleepEndsAt = 0L
                sleepMinutes = 0
                pause()
                notifyChanged()
            }
        }
        notifyChanged()
    }

    /** Pause at the end of the current track. */
    fun setSleepEndOfTrack() {
        sleepEndsAt = 0L
        sleepMinutes = 0
        sleepEndOfTrack = true
        scheduleTrackEndSleep()
        notifyChanged()
    }

    /** Polls the remaining time of the current track, more often as the end nears,
     *  and pauses just before it ends. */
    private fun scheduleTrackEndSleep() {
        sleepJob?.cancel()
        sleepJob = scope.launch {
            while (true) {
                val duration = durationMs()
                val remaining = duration - positionMs()
                // duration > 0 stops an unknown length from counting as "already at the end";
                // within 60 ms of the end the track pauses before the next item starts.
                if (duration > 0 && remaining <= 60) {
                    sleepEndOfTrack = false
                    pause()
                    notifyChanged()
                    return@launch
                }
                // Remaining 10 s polls every 1 s, 2 s every 200 ms, 300 ms every 40 ms, so the cut
                // lands close to the real end.
                val interval = when {
                    duration <= 0 || remaining > 3000 -> 1000L
                    remaining > 500 -> 200L
                    else -> 40L
                }
                delay(interval)
            }
        }
    }

    /** Bumped whenever a new playback source starts (play/shuffleAll). */
    var sourceGen = 0
        private set
    private var currentSourceIds: Set<Long> = emptySet()

    /** True if [list] is the current playback source. */
    fun isSource(list: List<Song>): Boolean {
        if (current == null || list.isEmpty()) return false
        // Sizes must match first: 3 songs versus a 5-id source fail at once. A list with duplicate
        // ids never matches, because the id set is smaller.
        if (list.size != currentSourceIds.size) return false
        return list.all { it.id in currentSourceIds }
    }

    /** True while [list] is the playback source and it's playing. */
    fun isListPlaying(list: List<Song>): Boolean = isPlaying && isSource(list)

    /** Play/pause button of a list: same list as the source → toggles;
     *  any other list → starts it from its first song. */
    fun playOrToggle(list: List<Song>) {
        if (list.isEmpty()) return
        if (isSource(list)) toggle()
        else play(list.first(), list)
    }

    // Controller
    private var controller: MediaController? = null
    private var connecting = false
    private val pending = mutableListOf<(MediaController) -> Unit>()

    // Listeners (screens register to refresh)
    private val listeners = mutableSetOf<() -> Unit>()

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /** Format of the selected audio track, if any. */
    fun audioFormat(): Format? {
        val c = controller ?: return null
        for (g in c.currentTracks.groups) {
            if (g.type == C.TRACK_TYPE_AUDIO && g.isSelected) {
                for (i in 0 until g.length) {
                    if (g.isTrackSelected(i)) return g.getTrackFormat(i)
                }
            }
        }
        return null
    }

    /** Playback position; the restored one while nothing is loaded in the controller. */
    fun positionMs(): Long {
        val c = controller
        val r = restored
        // The saved position is used only while the restored song is shown and the controller has
        // nothing loaded; after that the live position wins.
        if (r != null && current?.id == r.song.id && (c == null || c.mediaItemCount == 0)) {
            return r.positionMs
        }
        return c?.currentPosition?.coerceAtLeast(0L) ?: 0L
    }

    fun durationMs(): Long {
        val d = controller?.duration ?: C.TIME_UNSET
        // The player reports C.TIME_UNSET, which is negative, until it knows the length; the
        // song's own duration stands in until then.
        return if (d > 0) d else current?.durationMs ?: 0L
    }

    /** Stops and unloads everything; the bar goes back to the saved playback. */
    fun dismiss() {
        // Must run before dismissed is set: savePlayback returns early once dismissed is true, so
        // this is the last chance to store the exact position.
        savePlayback()
        dismissed = true
        pending.clear()
        saveHandler.removeCallbacks(saveTick)
        saveScheduled = false
        // Read back after saving so the bar falls back to what was just written, not to an older
        // snapshot.
        val saved = appContext?.let { WidgetStore.load(it) }
        sleepJob?.cancel()
        sleepEndsAt = 0L
        sleepMinutes = 0
        sleepEndOfTrack = false
        loopA = -1L
        loopB = -1L
        loopHandler.removeCallbacks(loopTick)
        controller?.let {
            it.pause()
            it.stop()
            it.clearMediaItems()
        }
        playingQueue = emptyList()
        currentSourceIds = emptySet()
        sourceGen++
        restored = saved
        current = saved?.song
        if (saved != null) queue = saved.queue
        isPlaying = false
        isBuffering = false
        notifyChanged()
    }

    fun markStopped() {
        isPlaying = false
        isBuffering = false
        saveHandler.removeCallbacks(saveTick)
        saveScheduled = false
        notifyChanged()
    }

    val hasPlayback: Boolean
        /** Something is actually loaded in the controller (not just what the disk widget remembers). */
        get() = playingQueue.isNotEmpty() && (controller?.mediaItemCount ?: 0) > 0

    /** Resumes exactly where the app left off (song + queue + position). */
    fun resume(song: Song, list: List<Song>, positionMs: Long) {
        restored = null
        play(song, list)
        // Pending blocks run in order, so this seek follows the setMediaItems queued by play()
        // even when the controller is still connecting.
        if (positionMs > 0) withController { it.seekTo(it.currentMediaItemIndex, positionMs) }
    }

    /** Runs [block] once the controller is connected. */
    fun whenReady(block: () -> Unit) = withController { block() }

    /** Sets the list used when play() gets no list. */
    fun setQueue(songs: List<Song>) {
        queue = songs
        // If there was nothing on screen yet (cold start), show the first song
        // without playing it.
        if (current == null && !dismissed && songs.isNotEmpty()) {
            current = songs.first()
            notifyChanged()
        }
    }

    /** Tap on a song. If that exact song is the current one → pause/play.
     *  If another is selected → starts that one. */
    fun tap(song: Song, list: List<Song>? = null) {
        if (current?.id == song.id) toggle() else play(song, list)
    }

    /** Plays [song] from [list], which becomes the source list.
     *  If [list] is null, uses the last queue; if it doesn't contain [song], plays only [song]. */
    fun play(song: Song, list: List<Song>? = null) {
        val source = list ?: queue
        currentSourceIds = source.map { it.id }.toSet()
        sourceGen++
        val base = if (source.any { it.id == song.id }) source else listOf(song)
        start(song, base)
    }

    fun toggle() {
        val song = current ?: return
        val c = controller
        if (c == null || c.mediaItemCount == 0) {
            // 1st toggle after launch (nothing loaded): do the real resume.
            val r = restored
            if (r != null && r.song.id == song.id) resume(r.song, r.queue, r.positionMs)
            else play(song)
            return
        }
        // If the controller's item isn't the shown song, sync to the live one;
        // if that one isn't in the window, start the shown song.
        if (c.currentMediaItem?.mediaId != song.id.toString()) {
            // The player may have moved on by itself (auto advance, or a notification control);
            // the shown song follows the item that is really loaded.
            val live = c.currentMediaItem?.mediaId?.toLongOrNull()
                ?.let { id -> playingQueue.firstOrNull { it.id == id } }
            if (live == null) { play(song); return }
            current = live
        }
        // A finished item keeps playWhenReady true, so STATE_ENDED has to count as not playing.
        val playing = c.playWhenReady && c.playbackState != Player.STATE_ENDED
        if (playing) {
            c.pause()
            savePlayback() // exact position on pause
        } else {
            // If it finished, replay from zero.
            if (c.playbackState == Player.STATE_ENDED) c.seekTo(0, 0)
            c.play()
        }
        isPlaying = !playing
        isBuffering = false
        notifyChanged()
    }

    fun pause() {
        val c = controller ?: return
        // Both flags are checked, because the local one can lag behind the controller in either
        // direction.
        if (isPlaying || c.isPlaying) {
            c.pause()
            savePlayback() // exact position on pause
            isPlaying = false
            isBuffering = false; notifyChanged()
        }
    }

    fun seekTo(ms: Long) {
        controller?.seekTo(ms.coerceAtLeast(0))
    }

    /** Songs loaded in the player (the window around the current song). */
    private var playingQueue: List<Song> = emptyList()

    /** Queue being played (for the queue screen). */
    fun queueSongs(): List<Song> = if (playingQueue.isNotEmpty()) playingQueue else queue

    /** Jumps to a song of the queue; falls back to play() when it isn't loaded in the controller. */
    fun skipTo(song: Song) {
        val c = controller
        val index = playingQueue.indexOfFirst { it.id == song.id }
        // The index must also exist in the controller; otherwise the song starts fresh through
        // play().
        if (c != null && index >= 0 && index < c.mediaItemCount) {
            c.seekToDefaultPosition(index)
            c.play()
            current = song
            isPlaying = true; notifyChanged()
        } else {
            play(song)
        }
    }

    // Shuffle/repeat live in the player of the service.
    val shuffleOn: Boolean get() = controller?.shuffleModeEnabled ?: false
    /** 0 = OFF, 1 = ONE, 2 = ALL. */
    val repeatMode: Int get() = controller?.repeatMode ?: Player.REPEAT_MODE_OFF

    fun toggleShuffle() {
        val c = controller ?: return
        c.shuffleModeEnabled = !c.shuffleModeEnabled
        notifyChanged()
    }

    fun cycleRepeat() {
        val c = controller ?: return
        // Cycles OFF → ALL → ONE → OFF.
        c.repeatMode = when (c.repeatMode) {
            Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_OFF
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_ALL
        }
        notifyChanged()
    }

    // A/B loop, polled on the main thread; cleared when the track changes.
    var loopA: Long = -1L; private set
    var loopB: Long = -1L; private set
    private val loopHandler = Handler(Looper.getMainLooper())
    private val loopTick = object : Runnable {
        override fun run() {
            val a = loopA
            val b = loopB
            // Once A or B is cleared the tick stops reposting itself, so the loop dies without a
            // separate cancel.
            if (a >= 0 && b > a) { // a < 0 means the loop got cleared mid-flight
                if (controller != null && positionMs() >= b) seekTo(a)
                loopHandler.postDelayed(this, 120)
            }
        }
    }

    /** Sets A; drops B if it's not after A. */
    fun markLoopStart() {
        loopA = positionMs()
        if (loopB <= loopA) loopB = -1L
        restartLoop()
        notifyChanged()
    }

    /** Sets B and arms the loop; B must be more than 500 ms after A. */
    fun markLoopEnd(): Boolean {
        val pos = positionMs()
        // Example: with A at 10,000 ms, B has to be past 10,500 ms or it is rejected.
        if (loopA < 0 || pos <= loopA + 500) return false
        loopB = pos
        restartLoop()
        notifyChanged()
        return true
    }

    fun clearLoop() {
        loopA = -1L
        loopB = -1L
        loopHandler.removeCallbacks(loopTick)
        notifyChanged()
    }

    private fun restartLoop() {
        loopHandler.removeCallbacks(loopTick)
        if (loopA >= 0 && loopB > loopA) loopHandler.post(loopTick)
    }

    /** Playback speed. */
    val speed: Float get() = controller?.playbackParameters?.speed ?: 1f

    fun setSpeed(value: Float) {
        // Speed is clamped to 0.5×–2× whatever the caller passes.
        controller?.setPlaybackSpeed(value.coerceIn(0.5f, 2f))
        notifyChanged()
    }

    fun isFavorite(song: Song): Boolean = FavoritesStore.isFavorite(song.id)

    fun toggleFavorite(song: Song) { FavoritesStore.toggle(song) }

    fun canEditQueue(): Boolean = playingQueue.isNotEmpty() && controller != null

    fun moveInQueue(from: Int, to: Int) {
        val c = controller ?: return
        // playingQueue and the controller's items can differ in length, so an index must be valid
        // in both.
        if (from == to || from !in playingQueue.indices || to !in playingQueue.indices) return
        if (from >= c.mediaItemCount || to >= c.mediaItemCount) return
        c.moveMediaItem(from, to)
        playingQueue = playingQueue.toMutableList().apply { add(to, removeAt(from)) }
        notifyChanged()
    }

    fun removeFromQueue(index: Int) {
        val c = controller ?: return
        // The last remaining item is never removed.
        if (playingQueue.size <= 1 || index !in playingQueue.indices || index >= c.mediaItemCount) return
        c.removeMediaItem(index)
        playingQueue = playingQueue.toMutableList().apply { removeAt(index) }
        notifyChanged()
    }

    /** Inserts right after the current song. */
    fun playNext(song: Song) = enqueue(song, next = true)

    /** Adds at the end without interrupting. */
    fun addToQueue(song: Song) = enqueue(song, next = false)

    private fun enqueue(song: Song, next: Boolean) {
        val c = controller
        if (c == null || c.mediaItemCount == 0) {
            play(song) // nothing loaded: just play it
            return
        }
        // Clamped so an insert past the last item becomes an append.
        val index = if (next) (c.currentMediaItemIndex + 1).coerceAtMost(c.mediaItemCount)
                    else c.mediaItemCount
        c.addMediaItem(index, toMediaItem(song))
        // Clamped again because playingQueue can be shorter than the controller's item list.
        playingQueue = playingQueue.toMutableList().apply { add(index.coerceAtMost(size), song) }
        notifyChanged()
    }

    /** Mezcla → shuffle de una LISTA, no de la biblioteca. */
    fun shuffleAll(songs: List<Song>) {
        if (songs.isEmpty()) return
        val pool = songs.shuffled()
        currentSourceIds = songs.map { it.id }.toSet()
        sourceGen++
        start(pool.first(), pool)
    }

    fun canNext(): Boolean {
        val c = controller ?: return true
        // With no controller this returns true, so step() can fall back to the local queue.
        return c.mediaItemCount == 0 || c.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
    }

    fun next() = step(1)
    fun previous() = step(-1)

    private fun step(delta: Int) {
        val c = controller
        if (c != null && c.mediaItemCount > 0) {
            // Plain playback: the player handles Next/Prev within the queue with its settings.
            if (delta > 0) c.seekToNext() else c.seekToPrevious()
            return
        }
        // Nothing loaded: step through the window or the queue, wrapping around.
        val list = playingQueue.ifEmpty { queue }
        if (list.isEmpty()) return
        val i = list.indexOfFirst { it.id == current?.id }.coerceAtLeast(0)
        // Wraps both ways: with 5 songs at index 0, Prev picks (0 - 1 + 5) % 5 = 4. If current
        // isn't in the list, stepping starts from index 0.
        list[(i + delta + list.size) % list.size].let { start(it, list) }
    }

    // Loads a window of the list around [song] (100 before, 200 after) into the player.
    private fun start(song: Song, songs: List<Song>) {
        // Example: index 250 in 1000 songs gives start 150 and end 450, so 300 songs load and the
        // song sits at index 100 of the window. A song that is missing counts as index 0.
        val index = songs.indexOfFirst { it.id == song.id }.coerceAtLeast(0)
        val start = (index - 100).coerceAtLeast(0)
        val end = (index + 200).coerceAtMost(songs.size)
        val window = songs.subList(start, end)
        // Clearing dismissed here keeps onPlayWhenReadyChanged from pausing the playback this call
        // starts.
        dismissed = false; restored = null
        playingQueue = window // same thing goes into the controller, just below
        current = song
        isPlaying = true
        loopA = -1L; loopB = -1L; loopHandler.removeCallbacks(loopTick)
        notifyChanged()
        withController { c ->
            c.setMediaItems(window.map(::toMediaItem), index - start, 0L)
            c.prepare()
            c.play()
            extendIfNearEnd(song) // online: bring related songs when near the end
        }
    }

    /** Cuando el actual es online y está cerca del final de la cola, pide canciones
     *  relacionadas y las agrega al final sin cortar la reproducción. */

    private val relatedAsked = HashSet<Long>()
    private var relatedJob: Job? = null

    private fun extendIfNearEnd(song: Song) {
        if (!song.isOnline || controller == null) return
        val index = playingQueue.indexOfFirst { it.id == song.id }
        // Only asks once the song is one of the last two in the window.
        if (index < 0 || index < playingQueue.size - 2) return // not running out of queue yet
        // HashSet.add returns false for an id already present, so related songs are requested at
        // most once per song id; nothing here ever clears the set.
        if (!relatedAsked.add(song.id)) return // already asked once for this song
        relatedJob?.cancel()
        relatedJob = scope.launch {
            val more = runCatching { OnlineRepository.related(song) }.getOrNull()
                ?: return@launch
            val existing = playingQueue.mapTo(HashSet()) { it.id }
            val fresh = more.filter { it.id !in existing }.take(25)
            if (fresh.isEmpty()) return@launch
            // Checked again after the network call, since a new start() may have replaced the
            // window while it ran.
            if (!playingQueue.any { it.id == song.id }) return@launch // window changed meanwhile → skip
            val c = controller ?: return@launch
            playingQueue = playingQueue + fresh
            c.addMediaItems(fresh.map(::toMediaItem))
            notifyChanged()
        }
    }

    private fun withController(block: (MediaController) -> Unit) {
        val c = controller
        // Only counts if still connected: a dead one stays "controller != null".
        if (c != null && c.isConnected) block(c)
        else {
            controller = null
            pending += block
            connect()
        }
    }

    internal fun toMediaItem(s: Song): MediaItem {
        // Local tracks without an art URL fall back to the MediaStore album art.
        val art = s.artUrl ?: if (!s.isOnline && s.albumId > 0)
            "content://media/external/audio/albumart/${s.albumId}" else null
        val metadata = MediaMetadata.Builder()
            .setTitle(s.title)
            .setArtist(s.artist)
            .apply {
                if (s.album.isNotBlank()) setAlbumTitle(s.album)
                if (art != null) setArtworkUri(Uri.parse(art))
            }.build()
        return MediaItem.Builder()
            .setMediaId(s.id.toString())
            .setUri(s.uri)
            .setRequestMetadata(
                MediaItem.RequestMetadata.Builder().setMediaUri(s.uri).build()
            )
            .setMediaMetadata(metadata)
            .build()
    }

    // -- Player events (main thread) --------------------------------------

    private val playerListener = object : Player.Listener {
        // Moving to another item keeps [current] in sync.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val id = mediaItem?.mediaId?.toLongOrNull() ?: return
            val song = playingQueue.firstOrNull { it.id == id } ?: return
            if (current?.id != song.id) {
                current = song
                // An A/B range belongs to one track, so it is cleared on any track change.
                if (loopA >= 0 || loopB >= 0) { loopA = -1L; loopB = -1L; loopHandler.removeCallbacks(loopTick) }
                notifyChanged()
            }
            // Pause at the end of the track: an automatic transition (or repeat) means
            // the track ended, so pause; any other change re-arms the poll.
            if (sleepEndOfTrack) {
                // REPEAT and AUTO mean the track played to its end; a seek or a tap on another
                // item re-arms the poll for the new track.
                when (reason) {
                    Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT,
                    Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> {
                        sleepJob?.cancel()
                        sleepEndOfTrack = false
                        pause(); notifyChanged()
                    }
                    else -> scheduleTrackEndSleep()
                }
            }
            extendIfNearEnd(song) // online: when it lands on the queue's edge, bring more
            savePlayback()
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = notifyChanged()
        override fun onRepeatModeChanged(repeatMode: Int) = notifyChanged()

        // After dismiss, nothing may start playback again.
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // dismissed stays true until start() runs, so any outside play request in that time is
            // undone.
            if (playWhenReady && dismissed) {
                controller?.pause()
                return
            }
            syncPlayState()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) = syncPlayState()
        override fun onPlaybackStateChanged(playbackState: Int) = syncPlayState()

        override fun onPlayerError(error: PlaybackException) {
            // If it won't play, drop the playing/loading state.
            isPlaying = false; isBuffering = false; notifyChanged()
            Log.e("ElraVia", "Playback error ${error.errorCodeName}: ${error.message}", error)
            // With a next item the player moves on by itself.
            val skipping = controller?.let { it.hasNextMediaItem() } ?: false
            appContext?.let {
                val code = error.errorCodeName.removePrefix("ERROR_CODE_")
                val msg = if (skipping) "Couldn't play this song, skipping to the next"
                          else "Couldn't play this song"
                Toast.makeText(it, "$msg [$code]", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Mirrors the controller's play/buffering state. */
    fun syncPlayState() {
        val c = controller ?: return
        // Skipped while dismissed or with nothing loaded, so the restored song in the bar isn't
        // shown as stopped playback.
        if (dismissed || current == null || c.mediaItemCount == 0) return
        val playing = c.playWhenReady && c.playbackState != Player.STATE_ENDED && c.playbackState != Player.STATE_IDLE
        val buffering = c.playWhenReady && c.playbackState == Player.STATE_BUFFERING
        if (playing != isPlaying || buffering != isBuffering) {
            isPlaying = playing
            isBuffering = buffering
            // While playing, saves are batched every 5 s; on a stop the position is written at
            // once.
            if (playing) scheduleSave() else savePlayback()
            notifyChanged()
        }
    }

    internal fun notifyChanged() {
        if (isPlaying) scheduleSave()
        // Iterates over a copy so a listener may remove itself while being called.
        listeners.toList().forEach { it() }
    }

    // Periodic save of the playback while it plays.
    private var saveScheduled = false
    private val saveHandler = Handler(Looper.getMainLooper())
    private val saveTick = Runnable {
        // Reset first, otherwise scheduleSave would see the flag still set and never schedule
        // again.
        saveScheduled = false
        savePlayback() // exact position, every 5s
        scheduleSave() // keep saving while it's playing
    }

    /** Saves the current playback (exact position) through WidgetStore. */
    private fun savePlayback() {
        val ctx = appContext ?: return
        if (dismissed) return
        val song = current ?: return
        // With only the restored state loaded there's nothing live to save, so the copy on disk is
        // kept.
        if (!hasPlayback) return
        WidgetStore.save(ctx, song, queueSongs(), positionMs())
    }

    // Periodic save: it only runs WHILE it's playing and stops on pause.
    private fun scheduleSave() {
        // Only one tick is pending at a time; once paused, no new tick is posted.
        if (saveScheduled || !isPlaying) return
        saveScheduled = true
        saveHandler.postDelayed(saveTick, 5000)
    }
}
