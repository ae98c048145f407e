package app.elravia.elravia.playback

import android.app.PendingIntent
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.widget.WidgetUpdater

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures

import java.io.IOException

/**
 * Background audio service.
 *
 * The session exposes the player through [EdgePlayer]. Online queue items carry a page URL, and
 * an [OnlineResolver] data source turns each into a stream URL when ExoPlayer opens it, via
 * [OnlineRepository].
 */
@UnstableApi
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    private var shownFavorite: Boolean? = null

    /**
     * Player state changes fire often; force = false keeps them from re-sending identical buttons.
     */
    private val stateListener: () -> Unit = { refreshButtons(force = false) }

    override fun onCreate() {
        super.onCreate()
        app.elravia.elravia.data.online.OnlineRepository.init(applicationContext)
        SettingsStore.init(applicationContext)

        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            // Stream URLs can bounce through a redirect; follow it rather than failing.
            .setAllowCrossProtocolRedirects(true)

        // Streams go through a disk cache.
        StreamCache.init(applicationContext)
        val cached = StreamCache.Factory(ChunkedHttpDataSource.Factory(http))

        // Queue items carry a page URL; the resolver swaps in a stream URL and, when caching,
        // a cache key.
        val resolving = ResolvingDataSource.Factory(DefaultDataSource.Factory(this, cached), OnlineResolver())
        val factory = DefaultMediaSourceFactory(resolving)

        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(factory)
            .setLoadControl(loadControl())
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                // true = the player handles audio focus
                true,
            )
            .setHandleAudioBecomingNoisy(SettingsStore.pauseOnDisconnect)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // Must be set before applyPlaybackSettings, which returns early while gapPlayer is null.
        gapPlayer = player
        // Apply gapless and disconnect settings now and whenever they change.
        applyPlaybackSettings()
        app.elravia.elravia.data.SettingsStore.addChangeListener(settingsListener)

        // Pause when a headset-type output is removed, if the setting asks for it.
        val audio = getSystemService(AudioManager::class.java)
        // Callbacks arrive on gapHandler's main looper, the same thread the player is used on.
        audio?.registerAudioDeviceCallback(outputWatcher, gapHandler)

        player.addListener(object : Player.Listener {
            /**
             * With gapless off the player pauses at the end of each item. Resume into the next
             * one after [GAP_MS], unless playback changes again in between.
             */
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Any change of playWhenReady cancels a pending resume, so a user pause or play
                // during the gap wins.
                gapHandler.removeCallbacks(resumeAfterGap)
                gapArmed = false
                if (playWhenReady) return
                // Only a pause caused by reaching the end of an item, with something after it,
                // arms the gap.
                if (reason != Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) return
                if (!player.hasNextMediaItem()) return
                gapArmed = true
                gapHandler.postDelayed(resumeAfterGap, GAP_MS)
            }

            /** Idle or ended: there is nothing left to resume into. */
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                    gapHandler.removeCallbacks(resumeAfterGap)
                    gapArmed = false
                }
            }
        })

        player.addListener(object : Player.Listener {
            /** Consecutive failed tracks; reset once playback starts. */
            private var failStreak = 0

            /** Media id of the track already given one re-resolve; see [isStreamProblem]. */
            private var retriedId: String? = null

            /** Playing again counts as recovered. */
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    failStreak = 0
                    retriedId = null
                }
            }

            private fun isStreamProblem(error: PlaybackException): Boolean {
                var cause: Throwable? = error
                while (cause != null) {
                    // HTTP 403, 404, 410 and 416 anywhere in the cause chain mark the URL itself
                    // as unusable rather than the network.
                    if (cause is HttpDataSource.InvalidResponseCodeException &&
                        cause.responseCode in intArrayOf(403, 404, 410, 416)
                    ) return true
                    cause = cause.cause
                }
                // Without such an HTTP cause, fall back to the top-level error code; generic IO
                // and connection errors are also worth one fresh URL.
                return error.errorCode in intArrayOf(
                    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                )
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("ElraVia", "Playback error ${error.errorCodeName}: ${error.message}", error)
                val item = player.currentMediaItem
                val expected = pageOf(item)
                val trackIndex = player.currentMediaItemIndex
                // Captured before the delay so the retry or skip restores the user's play or pause
                // choice at the time of the failure.
                val wasPlaying = player.playWhenReady

                // Only one re-resolve per media id: if the reloaded track fails again with a
                // stream error, it falls through to the skip path, so a dead track can't loop
                // forever.
                if (expected != null && retriedId != item?.mediaId && isStreamProblem(error)) {
                    retriedId = item?.mediaId
                    // The stream URL is likely stale: drop it and reload the same track at the
                    // same position.
                    val position = player.currentPosition
                    OnlineRepository.invalidateStream(expected)
                    gapHandler.postDelayed({
                        // The reload runs 600 ms later; if the user has moved to another track by
                        // then, it does nothing.
                        if (player.currentMediaItemIndex != trackIndex) return@postDelayed
                        player.seekTo(trackIndex, position)
                        player.prepare()
                        if (wasPlaying) player.play()
                    }, 600L)
                    return
                }

                // Otherwise skip ahead, up to MAX_SKIPS_IN_A_ROW failures in a row.
                failStreak++
                if (failStreak > MAX_SKIPS_IN_A_ROW || !player.hasNextMediaItem()) return
                gapHandler.postDelayed({
                    // Same guards as the retry: skip only if still on the failed track and a next
                    // item still exists after the 400 ms delay.
                    if (player.currentMediaItemIndex != trackIndex) return@postDelayed
                    if (!player.hasNextMediaItem()) return@postDelayed
                    player.seekToNextMediaItem()
                    player.prepare()
                    if (wasPlaying) player.play()
                }, 400L)
            }
        })

        // Keep the current and next tracks pinned, prefetch the next one, and check for a
        // stream upgrade while playing.
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Each start of playback schedules one check UPGRADE_AFTER_MS later; any pause
                // cancels it.
                gapHandler.removeCallbacks(upgradeCheck)
                if (isPlaying) gapHandler.postDelayed(upgradeCheck, UPGRADE_AFTER_MS)
            }

            override fun onMediaItemTransition(mediaItem: androidx.media3.common.MediaItem?, reason: Int) {
                // A pending check belongs to the previous track, so it is dropped on every
                // transition.
                gapHandler.removeCallbacks(upgradeCheck)
                keepPins()
                prefetchNext()
                refreshButtons(force = false)
            }

            override fun onTimelineChanged(timeline: androidx.media3.common.Timeline, reason: Int) {
                keepPins()
                // A timeline change can change which track is next.
                prefetchNext()
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                // Shuffle changes which track is next.
                keepPins()
                prefetchNext()
            }
        })

        // Feed the player's audio session id to AudioSession and the equalizer, and keep both
        // matched to it if it changes.
        AudioSession.id = player.audioSessionId
        EqualizerManager.attach(applicationContext, player.audioSessionId)
        player.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                AudioSession.id = audioSessionId
                EqualizerManager.attach(applicationContext, audioSessionId)
            }
        })

        // Single top: tapping the notification re-opens the running activity rather than
        // stacking another copy on top of it.
        val sessionActivity = packageManager.getLaunchIntentForPackage(packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        session = MediaSession.Builder(this, EdgePlayer(player))
            // Custom buttons: favorite and close.
            .setMediaButtonPreferences(buttons(favorite = false))
            .setSessionExtras(Bundle().apply {
                // Keep prev/next slots reserved in the notification.
                putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true)
                putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true)
            })
            .apply { sessionActivity?.let { activity ->
                setSessionActivity(
                    PendingIntent.getActivity(
                        this@PlaybackService, 7, activity,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            } }
            .setCallback(object : MediaSession.Callback {
                // ── Notification custom buttons ──

                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                ): MediaSession.ConnectionResult {
                    // The custom actions must be listed as available, or controllers can't send
                    // them to onCustomCommand.
                    val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                        .add(SessionCommand(ACTION_FAVORITE, Bundle.EMPTY))
                        .add(SessionCommand(ACTION_CLOSE, Bundle.EMPTY))
                        .build()
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(commands)
                        .build()
                }

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    customCommand: SessionCommand,
                    args: Bundle,
                ): com.google.common.util.concurrent.ListenableFuture<SessionResult> {
                    when (customCommand.customAction) {
                        ACTION_FAVORITE -> toggleFavorite()
                        ACTION_CLOSE -> closeApp()
                    }
                    // Unknown actions are ignored but still answered with success.
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }

                // ── Widget buttons ──

                // A button press from the widget while nothing is loaded is handed to
                // WidgetUpdater; only the key-down is acted on.
                override fun onMediaButtonEvent(
                    session: MediaSession,
                    controllerInfo: MediaSession.ControllerInfo,
                    intent: Intent,
                ): Boolean {
                    // Intents without the widget extra, like ordinary media keys, go to the
                    // default handling.
                    val action = intent.getStringExtra(EXTRA_FROM_WIDGET) ?: return false
                    // With a queue loaded the session handles the key itself; only an empty player
                    // is handed to WidgetUpdater.
                    if (session.player.mediaItemCount > 0) return false
                    val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    val pressed = event != null && event.action == KeyEvent.ACTION_DOWN
                    // The key-up is reported as handled so the default handling doesn't act on it
                    // either.
                    if (!pressed) return true

                    PlayerState.init(applicationContext)
                    WidgetUpdater.attach(applicationContext)
                    WidgetUpdater.perform(applicationContext, action)
                    return true
                }

                // ── Queue bridge ──

                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>,
                ): com.google.common.util.concurrent.ListenableFuture<MutableList<MediaItem>> {
                    // Rebuild each item's URI from its request metadata, falling back to the
                    // local configuration.
                    val resolved = mediaItems.map { item ->
                        val uri = item.requestMetadata.mediaUri ?: item.localConfiguration?.uri
                        // If neither source has a URI, the item is rebuilt with a null URI.
                        item.buildUpon().setUri(uri).build()
                    }.toMutableList()
                    return Futures.immediateFuture(resolved)
                }
            })
            .build()

        // Keep the favorite button in step with player state changes.
        PlayerState.addListener(stateListener)
        refreshButtons(force = true)
    }

    /**
     * Buffers up to two minutes ahead, starts playback after [START_BUFFER_MS] and resumes a
     * stall after [REBUFFER_MS], favouring time over size thresholds.
     */
    private fun loadControl(): LoadControl {
        // 120 000 ms, two minutes, is used as both the minimum and the maximum buffer.
        val ms = 120_000
        return LiveLoadControl.wrap(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    ms, ms,
                    START_BUFFER_MS, REBUFFER_MS,
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build(),
        )
    }

    /** Prefetches the stream of the next queue item, then warms the cache for it. */
    private fun prefetchNext() {
        val player = gapPlayer ?: return
        // No next item, for example at the end of the queue with repeat off, means nothing to
        // prefetch.
        val next = player.nextMediaItemIndex.takeIf { it != C.INDEX_UNSET } ?: return
        val page = pageOf(player.getMediaItemAt(next)) ?: return
        OnlineRepository.prefetchStream(page) { StreamCache.warm(page) }
    }

    /** Recovers the page URL from a queue item, or null for a local file. */
    fun pageOf(item: androidx.media3.common.MediaItem?): String? =
        item?.localConfiguration?.uri?.let(OnlineRepository::pageUrlOf)

    /** Tells the online repository which pages to keep: the current and the next one. */
    private fun keepPins() {
        val player = gapPlayer ?: return
        // Holds at most two pages; it is empty when neither the current nor the next item is
        // online, which releases all pins.
        val kept = HashSet<String>()
        pageOf(player.currentMediaItem)?.let(kept::add)
        player.nextMediaItemIndex.takeIf { it != C.INDEX_UNSET }
            ?.let { pageOf(player.getMediaItemAt(it)) }?.let(kept::add)
        OnlineRepository.keepPins(kept)
    }

    private fun applyPlaybackSettings() {
        val player = gapPlayer ?: return
        player.setPauseAtEndOfMediaItems(!app.elravia.elravia.data.SettingsStore.gapless)
        player.setHandleAudioBecomingNoisy(app.elravia.elravia.data.SettingsStore.pauseOnDisconnect)
    }

    // ── Favorite heart ──

    private fun currentSong(): Song? {
        // Match the playing item's media id back to the queue song, else use the current one.
        val mediaId = session?.player?.currentMediaItem?.mediaId?.toLongOrNull()
        // A media id that isn't a number, or matches no queue song, falls back to
        // PlayerState.current.
        return mediaId?.let { id -> PlayerState.queueSongs().find { it.id == id } } ?: PlayerState.current
    }

    private fun toggleFavorite() {
        val song = currentSong() ?: return
        PlayerState.toggleFavorite(song)
    }

    // Favorite and close buttons, both in the overflow slot.
    private fun buttons(favorite: Boolean): ImmutableList<CommandButton> = ImmutableList.of(
        CommandButton.Builder(CommandButton.ICON_UNDEFINED)
            .setDisplayName(getString(if (favorite) R.string.notif_fav_remove else R.string.notif_fav_add))
            .setCustomIconResId(if (favorite) R.drawable.ic_heart_filled else R.drawable.ic_heart)
            .setSessionCommand(SessionCommand(ACTION_FAVORITE, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_OVERFLOW)
            .build(),
        CommandButton.Builder(CommandButton.ICON_UNDEFINED)
            .setDisplayName(getString(R.string.notif_close))
            .setCustomIconResId(R.drawable.ic_close)
            .setSessionCommand(SessionCommand(ACTION_CLOSE, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_OVERFLOW)
            .build(),
    )

    private fun refreshButtons(force: Boolean) {
        val s = session ?: return
        val isFav = currentSong()?.let { PlayerState.isFavorite(it) } ?: false
        // shownFavorite starts as null, so the first call always pushes buttons; later calls skip
        // it unless the heart actually changed or force is set.
        if (!force && shownFavorite == isFav) return
        shownFavorite = isFav
        s.setMediaButtonPreferences(buttons(isFav))
    }

    /** Kills the app: stops playback, clears the queue and media card, and exits the service. */
    private fun closeApp() {
        // A gap already in flight must not fire into the session being torn down.
        gapHandler.removeCallbacks(resumeAfterGap)
        // Both pending runnables are removed before the queue is cleared, so neither fires into
        // the stopped player.
        gapHandler.removeCallbacks(upgradeCheck)
        OnlineRepository.clearPins()
        gapArmed = false
        session?.player?.run {
            pause()
            stop()
            clearMediaItems()
        }
        PlayerState.dismiss()
        stopSelf()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: android.content.Intent?) {
        // runCatching keeps a widget failure from blocking the stop below.
        runCatching { WidgetUpdater.scheduleCheck(applicationContext) }
        // If we're not actually playing, swiping the app away should stop the service too.
        val player = session?.player
        // Stop the service whenever nothing would keep playing: no player, paused, empty queue, or
        // ended.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0 ||
            player.playbackState == Player.STATE_ENDED
        ) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        app.elravia.elravia.data.SettingsStore.removeChangeListener(settingsListener)
        getSystemService(AudioManager::class.java)?.unregisterAudioDeviceCallback(outputWatcher)
        // Clears every pending runnable at once: gap resume, error retries, skips and upgrade
        // checks.
        gapHandler.removeCallbacksAndMessages(null)
        OnlineRepository.clearPins()
        // Anything that still runs after this, such as the device callback, finds no player and
        // returns.
        gapPlayer = null
        PlayerState.removeListener(stateListener)
        EqualizerManager.release()
        session?.run {
            // The player is released before the session that wraps it.
            player.release()
            release()
        }
        session = null
        runCatching { WidgetUpdater.playerStopped(applicationContext) }
        super.onDestroy()
    }

    companion object {
        const val ACTION_FAVORITE = "app.elravia.elravia.FAVORITE"
        const val ACTION_CLOSE = "app.elravia.elravia.CLOSE"
        /** Extra carrying the widget action on a media button intent. */
        const val EXTRA_FROM_WIDGET = "app.elravia.elravia.FROM_WIDGET"

        /** How long to wait at the end of an item before resuming into the next one. */
        private const val GAP_MS = 1500L

        /** How many unplayable songs in a row are skipped before giving up. */
        private const val MAX_SKIPS_IN_A_ROW = 5
        const val START_BUFFER_MS = 1_000
        const val REBUFFER_MS = 3_000
        const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36"

        /** Delay after playback starts before checking for a stream upgrade. */
        const val UPGRADE_AFTER_MS = 5_000L
        /** Buffered time needed before an upgrade is applied. */
        const val UPGRADE_AHEAD_MS = 8_000L
        /** Retry interval while the buffer is still too short. */
        const val UPGRADE_RETRY_MS = 2_000L

        /** Outputs whose removal pauses playback. */
        val HEADSET_TYPES: Set<Int> = buildSet {
            add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            add(AudioDeviceInfo.TYPE_USB_HEADSET)
            add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            // These output types exist only from API 28 and API 31, hence the version checks.
            if (android.os.Build.VERSION.SDK_INT >= 28) add(AudioDeviceInfo.TYPE_HEARING_AID)
            if (android.os.Build.VERSION.SDK_INT >= 31) add(AudioDeviceInfo.TYPE_BLE_HEADSET)
        }
    }

    private var gapPlayer: ExoPlayer? = null
    private val gapHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var gapArmed = false

    private val resumeAfterGap = object : Runnable {
        override fun run() {
            val player = gapPlayer ?: return
            // Re-check rather than assume: playback may have changed since the gap was armed.
            if (gapArmed && !player.playWhenReady && player.hasNextMediaItem() &&
                player.playbackState != Player.STATE_IDLE
            ) {
                player.play()
            }
            gapArmed = false
        }
    }

    /**
     * Settings are applied on the main thread through gapHandler, where the player is used; the
     * trim runs on its own thread so disk work stays off the caller.
     */
    private val settingsListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        gapHandler.post { applyPlaybackSettings() }
        // A changed cache quota is enforced right away.
        if (key == SettingsStore.KEY_STREAM_QUOTA) Thread { StreamCache.trim() }.start()
    }

    private val outputWatcher = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            val player = gapPlayer ?: return
            if (!app.elravia.elravia.data.SettingsStore.pauseOnDisconnect) return
            if (!player.playWhenReady) return
            // isSink skips the input side of a headset, such as its microphone, so only losing an
            // output pauses.
            if (removedDevices.any { it.isSink && it.type in HEADSET_TYPES }) player.pause()
        }
    }

    /**
     * While playing, swaps in an upgraded stream once enough is buffered and reloads the track
     * at the same position; retries while the buffer is still too short.
     */
    private val upgradeCheck = object : Runnable {
        override fun run() {
            val player = gapPlayer ?: return
            val page = pageOf(player.currentMediaItem) ?: return
            // Returns without rescheduling; the next start of playback schedules a new check.
            if (!OnlineRepository.hasUpgrade(page) || !player.isPlaying) return
            // Apply only with at least UPGRADE_AHEAD_MS buffered past the playhead and the player
            // ready. For example, position 30 000 ms with 39 000 ms buffered gives 9 000 ms ahead,
            // enough; with 35 000 ms buffered the check retries every UPGRADE_RETRY_MS.
            if (player.bufferedPosition - player.currentPosition >= UPGRADE_AHEAD_MS &&
                player.playbackState == Player.STATE_READY
            ) {
                // If the upgrade isn't applied, no retry is scheduled.
                if (OnlineRepository.applyUpgrade(page)) {
                    val index = player.currentMediaItemIndex
                    val position = player.currentPosition
                    // stop followed by prepare makes the player open the source again, so the
                    // resolver hands out the upgraded stream; the index and position are read
                    // first so playback resumes where it was.
                    player.stop()
                    player.seekTo(index, position)
                    player.prepare()
                }
            } else {
                gapHandler.postDelayed(this, UPGRADE_RETRY_MS)
            }
        }
    }

    /**
     * Swaps a page URL for a stream URL when ExoPlayer opens it. Offline, or when no stream URL
     * comes back, a cached copy is used if caching is on.
     */
    private class OnlineResolver : ResolvingDataSource.Resolver {
        @Throws(IOException::class)
        override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
            // URIs that aren't page URLs, such as local files, pass through unchanged.
            val page = OnlineRepository.pageUrlOf(dataSpec.uri) ?: return dataSpec
            val caching = SettingsStore.streamCache
            // Offline with caching on, a cached copy is tried before any network lookup; without
            // one it still falls through to the lookup.
            if (caching && !OnlineRepository.isOnline) {
                StreamCache.offlineSpec(dataSpec, page)?.let { return it }
            }
            // The resolver runs on ExoPlayer's loading thread, so this blocking lookup doesn't
            // stall the main thread.
            val url = OnlineRepository.streamUrlBlocking(page)
            if (url == null) {
                if (caching) {
                    StreamCache.offlineSpec(dataSpec, page)?.let { return it }
                }
                // The failure reaches onPlayerError as a playback error.
                throw IOException("Couldn't load this song")
            }
            var spec = dataSpec.withUri(Uri.parse(url))
            if (caching) {
                // A cache key is set only when the repository has one for the page; otherwise the
                // spec keeps no explicit key.
                val key = OnlineRepository.cacheKeyOf(page)
                if (key != null) {
                    OnlineRepository.rememberKey(page)
                    spec = spec.buildUpon().setKey(key).build()
                }
            }
            return spec
        }
    }
}
