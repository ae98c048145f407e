/*
 * Scroll callback that passes the first completely visible item position, with the shared `shown`
 * holder and the views, to `addPicksPaint`.
 */
package app.elravia.elravia.ui.online

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

/** Repaints the picks for the first completely visible item while the user scrolls. */
class PicksScrollListener(
    private val lm: LinearLayoutManager,
    private val shown: Ref.IntRef,
    private val views: List<View>,
    private val active: Int,
    private val small: Int,
    private val ctx: Context,
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
        val pos = lm.findFirstCompletelyVisibleItemPosition()
        // The layout manager returns -1 when no item is fully on screen, and that case is skipped.
        if (pos >= 0) addPicksPaint(shown, views, active, small, ctx, pos)
    }
}
