package app.elravia.elravia.widget

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.TypedValue
import android.widget.RemoteViews

import app.elravia.elravia.R

import kotlin.math.min

/**
 * Maps a widget size to the layout whose design fits it, and lays out
 * the current song into that layout's views.
 *
 * Art is pre-rounded once per (cover, layout, size) into a cache so
 * progress-only updates never re-rasterize; the small layout's card
 * background is cached separately by cover instance and size.
 */
object WidgetRenderer {

    fun layoutFor(size: WidgetSize): Int = when (size) {
        WidgetSize.SMALL -> R.layout.widget_small
        WidgetSize.SLIM -> R.layout.widget_slim
        WidgetSize.LARGE -> R.layout.widget_large
    }

    // picks the design for the host-reported size in dp
    fun layoutFor(widthDp: Int, heightDp: Int): Int = when {
        // Width picks the tier and height the design within it: 340x160 gives large, 340x80 slim,
        // 160x160 small, and 100x100 the dot.
        widthDp >= 250 -> if (heightDp >= 136) R.layout.widget_large else R.layout.widget_slim
        widthDp >= 110 -> if (heightDp >= 140) R.layout.widget_small else R.layout.widget_small_row
        else -> if (heightDp >= 115) R.layout.widget_mini else R.layout.widget_dot
    }

    /**
     * Each design is a different widget: the mini draws no text and no buttons,
     * the dot draws no text and no art, the small row has no previous/next.
     * A view a design does not declare was never inflated, so [build] has to
     * look up ids in the design it built rather than assuming every design
     * declares them all.
     */
    fun has(layout: Int, id: Int): Boolean = when (id) {
        // Title and artist always share an answer, so build checks only the title.
        R.id.w_title, R.id.w_artist -> layout != R.layout.widget_dot && layout != R.layout.widget_mini
        R.id.w_play -> true
        R.id.w_art -> layout != R.layout.widget_dot
        R.id.w_prev, R.id.w_next -> layout != R.layout.widget_dot &&
            layout != R.layout.widget_mini && layout != R.layout.widget_small_row
        R.id.w_fav -> layout == R.layout.widget_large || layout == R.layout.widget_small
        R.id.w_shuffle, R.id.w_repeat, R.id.w_pos, R.id.w_dur -> layout == R.layout.widget_large
        // Delegates so build and progress agree on which designs carry the bar.
        R.id.w_progress -> hasProgress(layout)
        else -> true
    }

    fun hasProgress(layout: Int): Boolean =
        layout != R.layout.widget_mini && layout != R.layout.widget_dot

    private fun fixedArtDp(layout: Int): Int = when (layout) {
        R.layout.widget_large -> 100
        R.layout.widget_slim -> 52
        R.layout.widget_small -> 44
        R.layout.widget_small_row -> 44
        else -> 48
    }

    private fun artDp(layout: Int, widthDp: Int, heightDp: Int): Int {
        // Below API 31 the view's size cannot be set from code, so a fixed per-design size is
        // used.
        if (Build.VERSION.SDK_INT < 31) return fixedArtDp(layout)
        val w = widthDp.toFloat()
        val h = heightDp.toFloat()
        val size = when (layout) {
            // At 340x160: min(132, min(108.8, 132)) = 108.8, kept at least 72, giving 108 dp.
            R.layout.widget_large -> min(h - 28f, min(w * 0.32f, 132f)).coerceAtLeast(72f)
            R.layout.widget_slim -> (h - 24f).coerceIn(44f, 56f)
            // At 160x160: min(43.2, 54.4) = 43.2, raised to the 44 dp floor.
            R.layout.widget_small -> min(h * 0.27f, w * 0.34f).coerceIn(44f, 60f)
            else -> fixedArtDp(layout).toFloat()
        }
        return size.toInt()
    }

    /**
     * 18% of the side, held to 10..20: 100 dp gives 18, 44 dp gives 10.
     */
    private fun artRadius(dp: Int): Int = (dp * 0.18f).coerceIn(10f, 20f).toInt()

    // rounded art is cached per layout and size until the cover changes, so
    // rounding is not repeated on every progress update.
    private var artSource: Bitmap? = null
    private val artCache = HashMap<String, Bitmap>()

    private fun art(cover: Bitmap, layout: Int, dp: Int): Bitmap {
        // Identity, not pixel, comparison: a new bitmap with the same image still empties the
        // cache, so it only ever holds roundings of one cover.
        if (artSource !== cover) {
            artCache.clear()
            artSource = cover
        }
        // One entry per layout and side; the same cover at another size rounds again.
        return artCache.getOrPut("$layout:$dp") {
            WidgetArt.rounded(cover, dp, dp, artRadius(dp))
        }
    }

    // the small layout's card background, keyed on the cover instance and
    // size so progress-only updates (same instance) reuse it.
    private var cardBitmap: Bitmap? = null
    private var cardKey = ""

    private fun card(cover: Bitmap, widthDp: Int, heightDp: Int): Bitmap {
        // Only one card is kept; a different cover instance or size rebuilds and replaces it.
        val key = "${System.identityHashCode(cover)}:$widthDp:$heightDp"
        cardBitmap?.let { if (key == cardKey) return it }
        return WidgetArt.card(cover, widthDp, heightDp, 24)
            .also { cardKey = key; cardBitmap = it }
    }

    private fun clock(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        // Minutes are not wrapped into hours: 125000 ms gives 2:05, 3725000 ms gives 62:05.
        // Negative input shows 0:00.
        return "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Fill the [layout] views with the current [state] and the [cover].
     */
    fun build(context: Context, layout: Int, state: WidgetState, cover: Bitmap, widthDp: Int, heightDp: Int): RemoteViews {
        val views = RemoteViews(context.packageName, layout)

        if (has(layout, R.id.w_title)) {
            views.setTextViewText(R.id.w_title, state.title)
            views.setTextViewText(R.id.w_artist, state.artist)
        }
        views.setImageViewResource(
            R.id.w_play,
            if (state.playing) R.drawable.ic_pause else R.drawable.ic_play,
        )
        views.setContentDescription(
            R.id.w_play,
            context.getString(if (state.playing) R.string.opt_pause else R.string.cd_play),
        )

        progress(views, state, layout)

        // the small layout draws over the cover card, so its glyphs use white
        // and a fixed accent instead of the theme colors.
        val onImage = layout == R.layout.widget_small
        val sub = if (onImage) 0xFFFFFFFF.toInt() else context.getColor(R.color.w_sub)
        val accent = if (onImage) 0xFFFF5252.toInt() else context.getColor(R.color.w_accent)

        if (has(layout, R.id.w_fav)) {
            views.setImageViewResource(
                R.id.w_fav,
                if (state.favorite) R.drawable.ic_heart_filled else R.drawable.ic_heart,
            )
            views.setInt(R.id.w_fav, "setColorFilter", if (state.favorite) accent else sub)
        }
        // Shuffle and repeat always share an answer, so this check covers both.
        if (has(layout, R.id.w_shuffle)) {
            views.setInt(R.id.w_shuffle, "setColorFilter", if (state.shuffle) accent else sub)
            views.setImageViewResource(
                R.id.w_repeat,
                if (state.repeat == REPEAT_ONE) R.drawable.ic_repeat_one else R.drawable.ic_repeat,
            )
            // Any nonzero mode is tinted; only 2 changes the icon.
            views.setInt(R.id.w_repeat, "setColorFilter", if (state.repeat != 0) accent else sub)
        }

        // Checked before has() because the small design's art view carries the card, which is not
        // resized here.
        if (layout == R.layout.widget_small) {
            // the small layout shows the cover as a full card background
            views.setImageViewBitmap(R.id.w_art, card(cover, widthDp, heightDp))
        } else if (has(layout, R.id.w_art)) {
            val artDp = artDp(layout, widthDp, heightDp)
            // setViewLayoutWidth and setViewLayoutHeight exist only from API 31.
            if (Build.VERSION.SDK_INT >= 31) {
                views.setViewLayoutWidth(R.id.w_art, artDp.toFloat(), TypedValue.COMPLEX_UNIT_DIP)
                views.setViewLayoutHeight(R.id.w_art, artDp.toFloat(), TypedValue.COMPLEX_UNIT_DIP)
            }
            views.setImageViewBitmap(R.id.w_art, art(cover, layout, artDp))
        }

        return views
    }

    /**
     * Set only the time line and bar.
     *
     * [layout] is passed explicitly because it decides which of these views exist.
     */
    fun progress(views: RemoteViews, state: WidgetState, layout: Int) {
        if (!hasProgress(layout)) return
        // Scale 0..1000: a fraction of 0.5 sets 500.
        views.setProgressBar(R.id.w_progress, 1000, (state.fraction * 1000).toInt(), false)
        // Position and duration always share an answer, so one check covers both.
        if (has(layout, R.id.w_pos)) {
            views.setTextViewText(R.id.w_pos, clock(state.positionMs))
            views.setTextViewText(R.id.w_dur, clock(state.durationMs))
        }
    }

    private const val REPEAT_ONE = 2
}
