package app.elravia.elravia.playback

import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

/**
 * Player wrapper that always offers the previous/next commands while the
 * timeline is non-empty. Next does nothing at the last item; previous goes to
 * the prior item, or restarts the current one when there is none.
 */
internal class EdgePlayer(player: Player) : ForwardingPlayer(player) {

    /**
     * REPEAT_MODE_OFF ignores the player's repeat mode, so the final item in play order counts as
     * last even while repeating.
     */
    private val atLast get() = currentTimeline.run {
        !isEmpty && getNextWindowIndex(currentMediaItemIndex, Player.REPEAT_MODE_OFF, shuffleModeEnabled) == C.INDEX_UNSET
    }

    override fun getAvailableCommands(): Player.Commands = super.getAvailableCommands().buildUpon().apply {
        if (!currentTimeline.isEmpty) {
            addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        }
    }.build()

    /**
     * Checks the widened set rather than the wrapped player's, so the added commands report as
     * available.
     */
    override fun isCommandAvailable(command: Int): Boolean = command in availableCommands

    // No next item at the last track.
    override fun hasNextMediaItem(): Boolean = !atLast && super.hasNextMediaItem()

    override fun seekToNext() {
        if (!atLast) super.seekToNext()
    }

    override fun seekToNextMediaItem() {
        if (!atLast) super.seekToNextMediaItem()
    }

    /**
     * Unlike the default, playback position is ignored, so this moves to the prior item even
     * mid-track.
     */
    override fun seekToPrevious() = goPrevious()

    override fun seekToPreviousMediaItem() = goPrevious()

    private fun goPrevious() {
        val prev = currentTimeline.let {
            if (it.isEmpty) C.INDEX_UNSET else it.getPreviousWindowIndex(currentMediaItemIndex, Player.REPEAT_MODE_OFF, shuffleModeEnabled)
        }
        // With no prior item or an empty timeline, the current item restarts at 0.
        if (prev != C.INDEX_UNSET) seekToDefaultPosition(prev) else seekTo(0L)
    }
}
