/*
 * Builds and shows a bottom-sheet dialog where the user picks a download quality for one song and
 * then starts that download. show() builds the whole view tree hidden behind a shimmering
 * skeleton, presents the dialog at once, and then calls load(). load() fetches the options in the
 * activity's lifecycle scope, reveals the content, and fills the shared group with one row per
 * option. Row clicks go through select(), which records the choice and restyles every row. The
 * button hands that choice to startDownload(). show() must run first because it sets the lateinit
 * button and content fields that the later steps use.
 */
package app.elravia.elravia.ui.online

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import app.elravia.elravia.R
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.Downloads
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.Fonts
import app.elravia.elravia.ui.common.SkeletonLayout
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.listDuration
import app.elravia.elravia.ui.player.Sheets

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import java.util.Locale

import kotlin.math.abs

/**
 * The download picker — opens instantly with a skeleton, then pops the quality list in.
 */
class DownloadSheet(private val activity: Activity, private val song: Song) {

    /**
     * Created when the sheet is constructed; load() checks isShowing on it after the fetch to tell
     * whether the user closed the sheet in the meantime.
     */
    private val dialog = Sheets.create(activity)
    private val group = LinearLayout(activity)
    private lateinit var button: TextView
    /**
     * Stays null until select() runs, and while it is null the download button's click does
     * nothing.
     */
    private var chosen: Downloads.Option? = null
    private lateinit var content: View
    /**
     * Non-null only from show() until the first reveal() or the dismissed-sheet cleanup, so
     * clearing it is what makes reveal() run at most once.
     */
    private var skeleton: SkeletonLayout? = null

    private fun color(res: Int) = ContextCompat.getColor(activity, res)

    /**
     * Every label made here is single-line and ends in an ellipsis when too long; bold switches to
     * the sans-serif-medium family rather than a bold style.
     */
    private fun text(t: String, sp: Float, colorRes: Int, bold: Boolean = false) =
        TextView(activity).apply {
            text = t
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(color(colorRes))
            includeFontPadding = false
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

    private fun toast(msg: String) = Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()

    fun show() {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(activity, 14))
        }
        // Small 44 by 4 dp bar centred at the top of the sheet, drawn with the bg_soft background.
        root.addView(View(activity).apply {
            setBackgroundResource(R.drawable.bg_soft)
        }, LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(activity, 10)
        })

        // ——— title ———
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_download)
                ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color(R.color.accent)))
            }, LinearLayout.LayoutParams(dp(activity, 18), dp(activity, 18)))
            addView(text(activity.getString(R.string.dl_title), 15f, R.color.text_primary).apply {
                typeface = Fonts.dot(activity); letterSpacing = 0.06f
                // The plain title passed to text() is replaced here by the Sheets.dotted version,
                // after the dot typeface and letter spacing are applied.
                this.text = Sheets.dotted(activity, activity.getString(R.string.dl_title))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(activity, 8) })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(activity, 18), dp(activity, 12), dp(activity, 18), 0)
        })
        root.addView(View(activity).apply { setBackgroundColor(color(R.color.stroke)) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 1)).apply {
                setMargins(dp(activity, 18), dp(activity, 8), dp(activity, 18), 0)
            })

        // ——— song row ———
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            val art = ShapeableImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                shapeAppearanceModel = ShapeAppearanceModel.builder().setAllCornerSizes(dp(activity, 10).toFloat()).build()
            }
            ArtLoader.load(art, song, 96)
            addView(art, LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32)))
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(song.title, 13f, R.color.text_primary))
                val dur = listDuration(song)
                addView(text(buildString {
                    append(song.artist)
                    // The duration and its separator are left out when listDuration returns an
                    // empty string, so the line falls back to the artist and the stream label
                    // only.
                    if (dur.isNotEmpty()) append(" • ").append(dur)
                    append(" • ").append(activity.getString(R.string.online_stream_meta))
                }, 11f, R.color.text_secondary).apply { setPadding(0, dp(activity, 2), 0, 0) })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(activity, 10)
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(activity, 18), dp(activity, 8), dp(activity, 18), 0)
        })

        // ——— quality options group (filled once loaded) ———
        group.orientation = LinearLayout.VERTICAL
        group.setBackgroundResource(R.drawable.bg_group)
        group.setPadding(dp(activity, 5), dp(activity, 5), dp(activity, 5), dp(activity, 5))
        root.addView(group, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(activity, 18), dp(activity, 8), dp(activity, 18), 0)
        })
        // Gives the options group a fixed 200 dp height while it is still empty; load() removes it
        // with removeAllViews once the fetch finishes. If load() returns early, this blank box is
        // what gets revealed.
        group.addView(View(activity), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 200)))  // placeholder height

        // ——— download button ———
        button = text(activity.getString(R.string.dl_button), 13f, R.color.on_pill, true).apply {
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_btn_red)
            // The reduced alpha is the only sign that nothing is chosen yet; the button stays
            // clickable, and select() raises the alpha to 1.
            alpha = 0.4f
            setOnClickListener { chosen?.let { startDownload(it) } }
        }
        root.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            dp(activity, 40)).apply { setMargins(dp(activity, 18), dp(activity, 10), dp(activity, 18), 0) })

        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_folder)
                ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color(R.color.text_secondary)))
            }, LinearLayout.LayoutParams(dp(activity, 14), dp(activity, 14)))
            // The folder path is passed as the format argument of dl_saved_to.
            addView(text(activity.getString(R.string.dl_saved_to, "Music / ElraVia"), 11f,
                R.color.text_secondary), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(activity, 6) })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(activity, 18), dp(activity, 9), dp(activity, 18), 0)
        })

        // Keep the page hidden until the options load, then pop it in over a shimmer.
        content = root
        // INVISIBLE rather than GONE keeps root measured, so the FrameLayout wraps to root's real
        // height and the MATCH_PARENT skeleton covers exactly that area.
        root.visibility = View.INVISIBLE
        val holder = FrameLayout(activity)
        holder.addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT))
        val skel = SkeletonLayout(activity).also {
            holder.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
            it.show(SkeletonLayout.Kind.DOWNLOAD_PAGE)
        }
        skeleton = skel

        // The sheet is presented before load() starts, so it appears immediately with the shimmer
        // while the request runs.
        Sheets.present(dialog, holder)

        load()
    }

    /** Cross-fade the real content in over the shimmer. */
    private fun reveal() {
        // A null skeleton means the content was already revealed or cleaned up, so repeated calls
        // do nothing.
        val skel = skeleton ?: return
        skeleton = null
        content.alpha = 0f; content.visibility = View.VISIBLE
        content.animate().alpha(1f).setDuration(220).start()
        // The skeleton fades out slightly faster than the content fades in. At the end of the fade
        // it is stopped and detached from the holder so it no longer overlays the rows.
        skel.animate().alpha(0f).setDuration(180).withEndAction {
            skel.stop(); (skel.parent as? ViewGroup)?.removeView(skel)
        }.start()
    }

    private fun load() {
        val pageUrl = song.pageUrl
        // Without a page URL or a lifecycle-aware activity, nothing is fetched. The content is
        // revealed with the placeholder still in the group, and the button stays at reduced alpha.
        if (pageUrl == null) { reveal(); return }
        val lifecycleOwner = activity as? LifecycleOwner
        if (lifecycleOwner == null) { reveal(); return }
        //  Hard deadline so the picker never waits forever on a slow request.
        lifecycleOwner.lifecycleScope.launch {
            // A deadline that yields null and any thrown exception, unless this scope was cancelled,
            // both become an empty list, which shows the failure text below.
            val options = try {
                OnlineRepository.withDeadline(25_000) {
                    Downloads.options(pageUrl)
                } ?: emptyList()
            } catch (_: Exception) {
                // Rethrows if this coroutine was cancelled, so a cancellation is not turned into
                // the empty-list failure message.
                ensureActive()
                emptyList()
            }
            if (!dialog.isShowing) { skeleton?.stop(); skeleton = null; return@launch }  // dismissed meanwhile
            reveal()
            // Clears the 200 dp placeholder before either the failure text or the option rows are
            // added.
            group.removeAllViews()
            if (options.isEmpty()) {
                group.addView(text(activity.getString(R.string.dl_failed), 12f, R.color.text_secondary).apply {
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 60)))
                return@launch
            }

            // Holds each option with its row view, its tier label and its radio dot, so select()
            // can restyle them all. The click handlers capture this same list, which is complete
            // before the coroutine yields back to input handling.
            val rows = mutableListOf<Triple<Downloads.Option, View, Pair<TextView, View>>>()
            options.forEach { opt ->
                val tierRes = when (opt.tier) {
                    Downloads.Tier.HIGH -> R.string.dl_high
                    Downloads.Tier.MEDIUM -> R.string.dl_medium
                    Downloads.Tier.LOW -> R.string.dl_low
                }
                val tierLabel = text(activity.getString(tierRes), 10f, R.color.text_secondary, true)
                    .apply { letterSpacing = 0.05f }
                val dot = View(activity).apply { setBackgroundResource(R.drawable.bg_radio_off) }
                val row = LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 10), dp(activity, 5))
                    isClickable = true
                    // Passes the exact option instance from this list; select() compares options
                    // by identity.
                    setOnClickListener { select(rows, opt) }
                    addView(tierLabel, LinearLayout.LayoutParams(dp(activity, 52), LinearLayout.LayoutParams.WRAP_CONTENT))
                    addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(text(
                            if (opt.mode == Downloads.Mode.FLAC) opt.codec
                            else "${opt.codec} · ${opt.kbps} kbps", 13f, R.color.text_primary))
                        // The checks run in a fixed order: mode first, then the best and universal
                        // flags, then tier. For example, a HIGH-tier option in neither FLAC nor
                        // MP3 mode, with best and universal both false, gets dl_saves_data,
                        // because only MEDIUM is tested by name.
                        val hint = if (opt.mode == Downloads.Mode.FLAC) R.string.dl_flac_hint
                                   else if (opt.mode == Downloads.Mode.MP3) R.string.dl_mp3_hint
                                   else if (opt.best) R.string.dl_best
                                   else if (opt.universal) R.string.dl_universal
                                   else if (opt.tier == Downloads.Tier.MEDIUM) R.string.dl_balanced
                                   else R.string.dl_saves_data
                        addView(text(activity.getString(hint), 11f, R.color.text_secondary)
                            .apply { setPadding(0, dp(activity, 1), 0, 0) })
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    // Converts bytes to mebibytes, so 5_242_880 bytes shows as "5.0 MB". Locale.US
                    // keeps the decimal separator a dot whatever the device locale is.
                    addView(text(String.format(Locale.US, "%.1f MB", opt.approxBytes / 1_048_576f), 12f, R.color.text_secondary),
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(activity, 8) })
                    addView(dot, LinearLayout.LayoutParams(dp(activity, 16), dp(activity, 16)))
                }
                group.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 40)))
                rows += Triple(opt, row, tierLabel to dot)
            }
            // Prefer M4A at 128 kbps by default, else the closest non-low M4A, else the first option
            val default = options.firstOrNull { it.codec == "M4A" && it.kbps == 128 }
                ?: options.filter { it.codec == "M4A" && it.tier != Downloads.Tier.LOW }
                    .minByOrNull { abs(it.kbps - 128) }
                ?: options.first()
            // Example: options M4A 256 (HIGH), M4A 160 (MEDIUM) and M4A 64 (LOW) have no exact
            // 128. The filter drops the LOW one, and the distances are 128 and 32, so 160 is
            // chosen; on a tie, minByOrNull keeps the earlier one. options.first() cannot throw
            // because an empty list returned above.
            select(rows, default)
        }
    }

    /**
     * Sets the chosen option, enables the button's look, and restyles every row so that only the
     * one whose option is identical to o appears selected.
     */
    private fun select(rows: List<Triple<Downloads.Option, View, Pair<TextView, View>>>, o: Downloads.Option) {
        chosen = o
        button.alpha = 1f
        rows.forEach { (opt, row, refs) ->
            val on = opt === o
            // Resource 0 removes the highlight background from rows that are not selected.
            row.setBackgroundResource(if (on) R.drawable.bg_pick_row_on else 0)
            refs.first.setTextColor(color(if (on) R.color.accent else R.color.text_secondary))
            refs.second.setBackgroundResource(if (on) R.drawable.bg_radio_on else R.drawable.bg_radio_off)
        }
    }

    private fun startDownload(o: Downloads.Option) {
        // The sheet closes before the download starts, and the application context is passed so
        // the call does not depend on the activity that hosted the sheet.
        dialog.dismiss()
        toast(activity.getString(R.string.dl_started))
        Downloads.start(activity.applicationContext, song, o)
    }
}
