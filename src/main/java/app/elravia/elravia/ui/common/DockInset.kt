package app.elravia.elravia.ui.common

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.R
import kotlin.ranges.coerceAtLeast

// Adds bottom padding of the dock's height to scrollable content so its last items can scroll clear
// of the dock. Padding is written as a delta from the value tagged on the view, so re-applying doesn't
// accumulate. Only the outermost vertical scroller of a subtree is padded; scrollers nested inside it
// are left alone.
//
// Touches only VERTICAL scrollers (vertical LinearLayoutManager RecyclerViews / NestedScrollView /
// ScrollView) — never horizontal ones.
object DockInset {
    /**
     * inside is true once an outer vertical scroller has been padded, so nothing below it is
     * padded again.
     */
    fun padScrollers(view: View, dock: Int, inside: Boolean = false) {
        var nested = inside
        // Setting nested here stops padding for scrollers inside this one; clipToPadding false
        // lets items scroll through the padded area instead of being cut off at it.
        if (!inside && isVerticalScroller(view)) { pad(view, dock); (view as ViewGroup).clipToPadding = false; nested = true }
        if (view is ViewGroup) for (i in 0 until view.childCount) padScrollers(view.getChildAt(i), dock, nested)
    }
    // Pads the given view directly, whether or not it scrolls.
    fun padRoot(view: View, dock: Int) { pad(view, dock) }
    private fun isVerticalScroller(v: View): Boolean = when (v) {
        is RecyclerView -> (v.layoutManager as? LinearLayoutManager)?.orientation == LinearLayoutManager.VERTICAL
        is NestedScrollView, is ScrollView -> true
        else -> false
    }
    private fun pad(v: View, dock: Int) {
        // The tag holds the dock height last added. With paddingBottom 20 and no tag, dock 56
        // gives 76; a later dock 40 gives 76 - 56 + 40 = 60.
        val base = (v.getTag(R.id.dock_pad) as? Int) ?: 0
        if (base == dock) return
        v.setTag(R.id.dock_pad, dock)
        // coerceAtLeast keeps the result from going negative if the padding was lowered elsewhere
        // after the tag was set.
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, (v.paddingBottom - base + dock).coerceAtLeast(0))
    }
}
