package app.elravia.elravia.ui.player

import app.elravia.elravia.data.PlayerState

import kotlin.jvm.internal.Ref

/**
 * Repeating seek step while a skip button is held: 5s every 200ms, 10s once held for 2s.
 */
internal class HoldSeekStep(
    private val down: Ref.BooleanRef,
    private val heldMs: Ref.LongRef,
    private val target: Ref.LongRef,
    private val dir: Int,
    private val activity: NowPlayingActivity,
) : Runnable {
    override fun run() {
        if (!down.element) return
        val dur = PlayerState.durationMs()
        if (dur <= 0) return
        val step = if (heldMs.element >= 2000L) 10000L else 5000L
        // A forward hold stops one second before the end. For tracks under a second the upper
        // bound becomes 0.
        target.element = (target.element + dir * step).coerceIn(0, (dur - 1000).coerceAtLeast(0))
        PlayerState.seekTo(target.element)
        activity.b.timeNow.text = activity.format(target.element)
        // Each run counts as 200 ms held. Starting from 0, the 10 s step begins on the eleventh
        // run.
        heldMs.element += 200L
        activity.main.postDelayed(this, 200L)
    }
}
