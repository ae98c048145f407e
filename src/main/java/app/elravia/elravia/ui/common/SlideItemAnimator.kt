/*
 * Collects removes, moves and adds in pending lists as RecyclerView calls the animate methods, and
 * runPendingAnimations drains them into view property animations tracked in running. Each run's
 * end callback resets the view, dispatches the finished event, leaves running and calls
 * finishIfIdle, which reports all animations done once the pending lists and running are empty.
 * endAnimation settles a pending item at once and cancels a running one, and that running item's
 * own callbacks then do the cleanup. isRunning reads only those four lists, so each entry must be
 * removed exactly once.
 */
package app.elravia.elravia.ui.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

/**
 * RecyclerView item animator that owns the slide/fade directly (no XML). Pending removes, moves and
 * adds are collected and started together in [runPendingAnimations]:
 *
 *  - **Adds** rise + fade in, staggered by position — a whole batch un-folds top-to-bottom instead of
 *    popping in.
 *  - **Removes** slide down + fade out.
 *  - **Moves** slide from their old offset back to rest with a light overshoot.
 *
 * Change animations are disabled. [endAnimation]/[endAnimations] stay fully overridden so an
 * interrupted item can never be left frozen invisible.
 */
class SlideItemAnimator(private val rise: Float) : SimpleItemAnimator() {

    /**
     * Holds only the holder, because the move's start offset is stored on the view itself as its
     * translation.
     */
    private class Move(val holder: RecyclerView.ViewHolder)

    private val pendingRemove = ArrayList<RecyclerView.ViewHolder>()
    private val pendingAdd = ArrayList<RecyclerView.ViewHolder>()
    private val pendingMove = ArrayList<Move>()
    /**
     * Holders whose animation has started; an entry is removed only in that animation's end
     * callback.
     */
    private val running = ArrayList<RecyclerView.ViewHolder>()

    /**
     * Removes use settle as an ease-out curve; moves and adds use spring, whose overshoot makes
     * them pass their rest value slightly.
     */
    private val settle = PathInterpolator(0.2f, 0f, 0f, 1f)
    private val spring = OvershootInterpolator(0.8f)

    init {
        supportsChangeAnimations = false
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        // Settles any earlier pending or running animation on this holder first; returning true
        // asks RecyclerView to call runPendingAnimations.
        endAnimation(holder)
        pendingRemove.add(holder)
        return true
    }

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        endAnimation(holder)
        holder.itemView.alpha = 0f // hide until its staggered runAdd()
        pendingAdd.add(holder)
        return true
    }

    override fun animateMove(
        holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int,
    ): Boolean {
        val view = holder.itemView
        // Adds the current translation so an interrupted move continues from where the view is
        // drawn: fromY 100 with translationY -30 gives fy 70. It is read before endAnimation,
        // which can zero the translation.
        val fx = fromX + view.translationX.toInt()
        val fy = fromY + view.translationY.toInt()
        endAnimation(holder)
        val dx = toX - fx
        val dy = toY - fy
        // A move with no distance is finished at once, and returning false tells RecyclerView
        // there is nothing to run for it.
        if (dx == 0 && dy == 0) {
            dispatchMoveFinished(holder)
            return false
        }
        // Moving from y 70 to y 200 gives dy 130 and translationY -130, so the view stays drawn at
        // its old spot until runMove takes it to 0.
        view.translationX = (-dx).toFloat()
        view.translationY = (-dy).toFloat()
        pendingMove.add(Move(holder))
        return true
    }

    override fun animateChange(
        oldHolder: RecyclerView.ViewHolder, newHolder: RecyclerView.ViewHolder,
        fromLeft: Int, fromTop: Int, toLeft: Int, toTop: Int,
    ): Boolean {
        // Both holders are finished at once and false is returned, so changes never reach the
        // pending lists.
        dispatchChangeFinished(oldHolder, true)
        if (newHolder !== oldHolder) dispatchChangeFinished(newHolder, false)
        return false
    }

    override fun runPendingAnimations() {
        val hasRemove = pendingRemove.isNotEmpty()
        val hasMove = pendingMove.isNotEmpty()
        val hasAdd = pendingAdd.isNotEmpty()
        if (!hasRemove && !hasAdd && !hasMove) return
        // The batch is copied and the lists cleared first, so animate calls made from here on
        // start a new batch.
        val removes = ArrayList(pendingRemove)
        val moves = ArrayList(pendingMove)
        val adds = ArrayList(pendingAdd)
        pendingRemove.clear()
        pendingMove.clear()
        pendingAdd.clear()
        removes.forEach { runRemove(it) }
        moves.forEach { runMove(it.holder) }
        // All three groups start in the same pass; only adds are delayed, by their index within
        // this batch.
        adds.forEachIndexed { i, h -> runAdd(h, i) }
    }

    private fun runRemove(h: RecyclerView.ViewHolder) {
        val view = h.itemView
        // Added before start so isRunning stays true until the end callback removes it.
        running.add(h)
        // Short, undelayed fade + dip.
        view.animate().alpha(0f).translationY(rise * 0.6f)
            .setStartDelay(0L).setDuration(190L)
            .setInterpolator(settle)
            .setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        dispatchRemoveStarting(h)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        // Cancel only restores the view; the animator's end callback follows it
                        // and does the dispatch and bookkeeping, so the finish is reported once.
                        reset(h)
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // The view's animator is reused for later animations on this view, so the
                        // listener is cleared to stop these callbacks from firing again.
                        view.animate().setListener(null)
                        reset(h)
                        dispatchRemoveFinished(h)
                        running.remove(h)
                        finishIfIdle()
                    }
                },
            )
            .start()
    }

    private fun runMove(h: RecyclerView.ViewHolder) {
        val view = h.itemView
        running.add(h)
        // The item has already been re-laid out, so the translation glides back to 0.
        // animateMove already skipped no-op moves.
        view.animate().translationX(0f).translationY(0f).setStartDelay(0L).setDuration(420L)
            .setInterpolator(spring)
            .setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        dispatchMoveStarting(h)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        reset(h)
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        view.animate().setListener(null)
                        reset(h)
                        dispatchMoveFinished(h)
                        running.remove(h)
                        finishIfIdle()
                    }
                },
            )
            .start()
    }

    private fun runAdd(h: RecyclerView.ViewHolder, index: Int) {
        val view = h.itemView
        running.add(h)
        // Set again because endAnimation may have reset the alpha to 1 after animateAdd hid the
        // view.
        view.alpha = 0f
        view.translationY = rise
        view.animate().alpha(1f).translationY(0f)
            // Stagger by position, capped after the first few items.
            .setStartDelay(40L + index.coerceAtMost(8) * 28L).setDuration(420L)
            .setInterpolator(spring)
            // Clamp alpha so the spring overshoot can't exceed 1.
            .setUpdateListener { if (view.alpha > 1f) view.alpha = 1f }
            .setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        dispatchAddStarting(h)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        reset(h)
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // The clamp and the stagger delay are also cleared so they do not carry
                        // over into the next animation on this view.
                        view.animate().setListener(null).setUpdateListener(null).setStartDelay(0)
                        reset(h)
                        dispatchAddFinished(h)
                        running.remove(h)
                        finishIfIdle()
                    }
                },
            )
            .start()
    }

    /**
     * Restores every property that any run changes.
     */
    private fun reset(h: RecyclerView.ViewHolder) {
        val v = h.itemView
        v.alpha = 1f
        v.translationX = 0f
        v.translationY = 0f
    }

    private fun finishIfIdle() {
        if (!isRunning()) dispatchAnimationsFinished()
    }

    override fun endAnimation(item: RecyclerView.ViewHolder) {
        val view = item.itemView
        // Pending items never started, so they are restored and reported here directly.
        if (pendingRemove.remove(item)) {
            reset(item)
            dispatchRemoveFinished(item)
        }
        if (pendingAdd.remove(item)) {
            reset(item)
            dispatchAddFinished(item)
        }
        pendingMove.firstOrNull { it.holder === item }?.let {
            pendingMove.remove(it)
            reset(item)
            dispatchMoveFinished(item)
        }
        // Cancelling a running item triggers its listener, which restores it, reports it and
        // removes it from running.
        if (running.contains(item)) view.animate().cancel()
        finishIfIdle()
    }

    override fun endAnimations() {
        // Snapshot: endAnimation removes entries from the pending lists mid-iteration otherwise.
        ArrayList(pendingRemove).forEach { endAnimation(it) }
        ArrayList(pendingAdd).forEach { endAnimation(it) }
        ArrayList(pendingMove).forEach { endAnimation(it.holder) }
        // Works on a copy because each cancelled animation removes its holder from running.
        ArrayList(running).forEach { it.itemView.animate().cancel() }
        finishIfIdle()
    }

    override fun isRunning(): Boolean =
        pendingRemove.isNotEmpty() || pendingAdd.isNotEmpty() || pendingMove.isNotEmpty() ||
            running.isNotEmpty()
}
