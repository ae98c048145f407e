/*
 * Builds every playlist bottom sheet in code, with no layout files: a picker that adds a song to
 * an existing or new playlist, and one shared editor behind create, rename and change-cover. Each
 * public entry point calls PlaylistStore.init before touching the store, then builds a view tree,
 * wraps it in a dialog from Sheets.create and shows it with Sheets.present. The editor collects a
 * name and a cover index in local state, checks them when the confirm button is tapped, dismisses
 * the sheet and hands the pair to the caller's callback, which writes to PlaylistStore and shows a
 * toast. The cover, handle, divider and colour helpers at the end are shared by both sheets.
 */
package app.elravia.elravia.ui.player

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.NestedScrollView

import app.elravia.elravia.R
import app.elravia.elravia.data.PlaylistCovers
import app.elravia.elravia.data.PlaylistStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.useDot

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Bottom sheets for playlist actions: add a song to a playlist, create, rename, change cover. */
class PlaylistSheet(private val activity: AppCompatActivity) {

    /**
     * Shorthands for the layout constants; they are inherited from ViewGroup.LayoutParams, so they
     * also hold for the FrameLayout and ViewGroup params built below.
     */
    private val match = LinearLayout.LayoutParams.MATCH_PARENT
    private val wrap = LinearLayout.LayoutParams.WRAP_CONTENT

    // ── Add a song to a playlist ─────────────────────────────────────────────

    fun show(song: Song) {
        // The store must be ready before the list, contains and add calls made below and inside
        // the row click handlers.
        PlaylistStore.init(activity)
        // Created before the rows so their click handlers can dismiss it.
        val dialog = Sheets.create(activity)
        val pad = activity.dp(20)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, activity.dp(8), pad, activity.dp(12))
        }
        root.addView(handle())

        root.addView(TextView(activity).apply {
            text = activity.getString(R.string.pl_title).uppercase()
            setTextColor(color(R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            letterSpacing = 0.10f
            layoutParams = LinearLayout.LayoutParams(match, wrap).apply {
                topMargin = activity.dp(12); marginStart = activity.dp(2)
            }
        })

        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The new-playlist editor opens on top of this sheet, and this sheet is dismissed only
        // when the editor confirms. Cancelling the editor leaves this sheet open.
        list.addView(newRow { showNew(song) { dialog.dismiss() } })
        list.addView(hairline())
        for (p in PlaylistStore.list()) {
            val already = PlaylistStore.contains(p.name, song)
            // The count is passed twice: once to choose the plural form and once as the format
            // argument. For example, 3 songs picks the "other" form and formats it with 3.
            val sub = if (already) activity.getString(R.string.pl_already)
            else activity.resources.getQuantityString(R.plurals.pl_songs, p.songs.size, p.songs.size)
            list.addView(playlistRow(PlaylistCovers.res(p.cover), p.name, sub) {
                // Add is called even on rows marked as already containing the song. Its Boolean
                // result picks the toast: the added message names the playlist, otherwise the
                // already-added message is shown. The sheet closes either way.
                val added = PlaylistStore.add(p.name, song)
                Toast.makeText(activity,
                    if (added) activity.getString(R.string.pl_added, p.name) else activity.getString(R.string.pl_already),
                    Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            })
        }

        // The playlist list scrolls inside the sheet.
        val scroll = NestedScrollView(activity).apply {
            isNestedScrollingEnabled = true
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutParams = LinearLayout.LayoutParams(match, wrap).apply { topMargin = activity.dp(2) }
            addView(list, ViewGroup.LayoutParams(match, wrap))
        }
        root.addView(scroll)

        // Apply the cap once content is measured, so long lists scroll inside the
        // sheet — never longer than ~50% of the screen.
        val maxSheetH = (activity.resources.displayMetrics.heightPixels * 0.5f).toInt()
        // The listener stays registered and runs after every layout. Once the height is pinned to
        // the cap, scroll.height equals maxSheetH, so the test fails and no further re-layout is
        // triggered. Lists shorter than the cap keep their wrap_content height.
        scroll.viewTreeObserver.addOnGlobalLayoutListener {
            if (scroll.height > maxSheetH) {
                scroll.layoutParams = scroll.layoutParams.apply { height = maxSheetH }
            }
        }

        Sheets.present(dialog, root)
    }

    /**
     * Row for starting a new playlist: an accent-tinted add icon followed by the accent label, the
     * whole row clickable.
     */
    private fun newRow(onClick: () -> Unit): View = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        minimumHeight = activity.dp(46); setPadding(activity.dp(2), 0, 0, 0)
        setBackgroundResource(android.R.color.transparent)
        isClickable = true
        setOnClickListener { onClick() }
        addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_add)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color(R.color.accent)))
            layoutParams = LinearLayout.LayoutParams(activity.dp(20), activity.dp(20))
        })
        addView(TextView(activity).apply {
            setText(R.string.new_playlist)
            setTextColor(color(R.color.accent)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            layoutParams = LinearLayout.LayoutParams(wrap, wrap).apply { marginStart = activity.dp(16) }
        })
    }

    /**
     * One playlist entry: a 46 dp rounded cover, then a column holding the name and a secondary
     * line.
     */
    private fun playlistRow(cover: Int, name: String, sub: String, onClick: () -> Unit): View = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, activity.dp(5), 0, activity.dp(5)); isClickable = true
        setOnClickListener { onClick() }
        addView(coverImage(cover, 46, 10), LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)))
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 gives the text column all the width left after the cover.
            // This lets a long single-line name ellipsize at the end instead of widening the row.
            layoutParams = LinearLayout.LayoutParams(0, wrap, 1f).apply { marginStart = activity.dp(12) }
            addView(TextView(activity).apply {
                text = name; setTextColor(color(R.color.text_primary)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END
            })
            addView(TextView(activity).apply {
                text = sub; setTextColor(color(R.color.text_secondary)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            })
        })
    }

    /** "New playlist" from inside the Add-to sheet: create with a name + cover, then add [song]. */
    private fun showNew(song: Song, afterCreate: () -> Unit) = editor(
        title = R.string.new_playlist, initialName = "", initialCover = 0, withName = true, withCover = true,
        confirm = R.string.pl_create
    ) { name, cover ->
        PlaylistStore.create(name, cover, song)
        // Creation and adding the song happen together in PlaylistStore.create, so the toast
        // reports the song as added to the new name.
        Toast.makeText(activity, activity.getString(R.string.pl_added, name), Toast.LENGTH_SHORT).show()
        afterCreate()
    }

    // ── Public entry points ──────────────────────────────────────────────────

    fun create(onDone: () -> Unit) {
        // Same editor as the in-sheet "new" path, with cover 0 preselected, but the playlist is
        // created empty.
        PlaylistStore.init(activity)
        editor(R.string.new_playlist, "", 0, withName = true, withCover = true, confirm = R.string.pl_create) { n, c ->
            PlaylistStore.create(n, c)
            Toast.makeText(activity, R.string.pl_created, Toast.LENGTH_SHORT).show()
            onDone()
        }
    }

    fun rename(current: String, onDone: () -> Unit) {
        // Rename shows only the name field, so the cover index is ignored. A store rename runs
        // only when the trimmed name differs exactly, but the toast and onDone fire even when the
        // name is unchanged.
        PlaylistStore.init(activity)
        editor(R.string.pl_rename_title, current, 0, withName = true, withCover = false, confirm = R.string.pl_save) { n, _ ->
            if (n != current) PlaylistStore.rename(current, n)
            Toast.makeText(activity, R.string.pl_renamed, Toast.LENGTH_SHORT).show()
            onDone()
        }
    }

    fun changeCover(current: String, currentCover: Int, onDone: () -> Unit) {
        // With the name field hidden, the confirm handler uses current as the name and skips the
        // duplicate check, so only the chosen cover index reaches setCover.
        PlaylistStore.init(activity)
        editor(R.string.pl_cover_title, current, currentCover, withName = false, withCover = true, confirm = R.string.pl_save) { _, c ->
            PlaylistStore.setCover(current, c)
            Toast.makeText(activity, R.string.pl_cover_changed, Toast.LENGTH_SHORT).show()
            onDone()
        }
    }

    /** Unified editor: optional cover picker + optional name field, one "Create/Save" button. */
    private fun editor(
        title: Int, initialName: String, initialCover: Int,
        withName: Boolean, withCover: Boolean, confirm: Int,
        onConfirm: (String, Int) -> Unit
    ) {
        // Shared by all three flows. The caller picks which sections appear through withName and
        // withCover, and the result is delivered through onConfirm(name, coverIndex).
        val dialog = Sheets.create(activity)
        // Resize the window for the keyboard so the name field stays visible.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val pad = activity.dp(20)
        // Mutable cover index captured by the cell click handlers and paint(), and read by the
        // confirm handler. When the picker is hidden it stays at initialCover.
        var selected = initialCover

        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, activity.dp(8), pad, activity.dp(12)) }
        root.addView(handle())
        root.addView(FrameLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(match, wrap).apply { topMargin = activity.dp(10) }
            addView(TextView(activity).apply {
                setText(title)
                setTextColor(color(R.color.text_primary)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                // setText(title) must run first because the dotted heading is built from the
                // resolved string, upper-cased.
                useDot(this); text = Sheets.dotted(activity, text.toString().uppercase())
            })
        })

        if (withCover) {
            // Rebuilt by paint() each time the selection changes.
            val preview = FrameLayout(activity)
            // Preset position label.
            val indexLabel = TextView(activity).apply {
                setTextColor(color(R.color.text_secondary)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
            root.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(match, wrap).apply { topMargin = activity.dp(12) }
                addView(preview, LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)))
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, wrap, 1f).apply { marginStart = activity.dp(14) }
                    addView(TextView(activity).apply {
                        text = activity.getString(R.string.pl_cover_art).uppercase()
                        setTextColor(color(R.color.accent)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                        letterSpacing = 0.08f
                    })
                    addView(indexLabel)
                })
            })
            root.addView(TextView(activity).apply {
                text = activity.getString(R.string.pl_choose).uppercase()
                setTextColor(color(R.color.text_secondary)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f); letterSpacing = 0.05f
                layoutParams = LinearLayout.LayoutParams(match, wrap).apply { topMargin = activity.dp(12) }
            })
            val strip = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            val scroller = android.widget.HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER
                layoutParams = LinearLayout.LayoutParams(match, wrap).apply { topMargin = activity.dp(8) }
                addView(strip)
            }
            root.addView(scroller)

            val cells = ArrayList<FrameLayout>()
            // Redraws everything that depends on selected: a fresh framed preview with its ring,
            // the 1-based position label, and the strokes on all cells. For example, selected 0
            // with 12 presets passes 1 and 12 to the label format.
            fun paint() {
                preview.removeAllViews()
                preview.addView(framed(PlaylistCovers.res(selected), 64, 14, true), FrameLayout.LayoutParams(match, match))
                indexLabel.text = activity.getString(R.string.pl_preset, selected + 1, PlaylistCovers.count)
                cells.forEachIndexed { idx, c ->
                    (c.background as GradientDrawable).setStroke(activity.dp(2), if (idx == selected) color(R.color.accent) else 0x00000000)
                }
            }
            // Cells are added to the list in preset order, so a cell's position in the list equals
            // its preset index. paint() relies on this.
            for (i in 0 until PlaylistCovers.count) {
                val cell = FrameLayout(activity).apply {
                    background = GradientDrawable().apply { cornerRadius = activity.dp(12).toFloat(); setColor(0x00000000) }
                    setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2)); isClickable = true
                    setOnClickListener {
                        selected = i; paint(); Sheets.pop(preview)
                        // Centre the tapped cover in the strip.
                        scroller.smoothScrollTo((it.left + it.width / 2 - scroller.width / 2).coerceAtLeast(0), 0)
                    }
                    addView(coverImage(PlaylistCovers.res(i), 46, 10), FrameLayout.LayoutParams(match, match))
                }
                cells.add(cell)
                // The 6 dp gap is added only before cells after the first, so the strip starts
                // flush.
                strip.addView(cell, LinearLayout.LayoutParams(activity.dp(54), activity.dp(54))
                    .apply { if (i > 0) marginStart = activity.dp(6) })
            }
            // Paints the initial selection after every cell exists, so the ring lands on the right
            // cell.
            paint()
            // Open centred on the selected preset once the sheet has laid out.
            scroller.postDelayed({
                // Runs after a 320 ms delay so the cells have real positions from layout.
                // getOrNull skips the scroll when selected has no matching cell.
                cells.getOrNull(selected)?.let { scroller.smoothScrollTo((it.left + it.width / 2 - scroller.width / 2).coerceAtLeast(0), 0) }
            }, 320)
        }

        // ── Name field + character counter ────────────────────────────────────
        // One text watcher drives both the "x/40" label and the Create button's
        // look, so it always reflects exactly what's typed.
        lateinit var nameInput: EditText
        // These are declared lateinit because updateConfirm refers to confirmBtn before it is
        // assigned. They are first used at the updateConfirm() call further down, by which point
        // both are set.
        lateinit var confirmBtn: TextView

        // Always built, even when the name section is hidden. Its text is read only when withName
        // is true.
        nameInput = EditText(activity).apply {
            hint = activity.getString(R.string.pl_name_hint)
            setHintTextColor(color(R.color.text_secondary)); setTextColor(color(R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // The 40-character filter sets the hard limit that the counter reports against.
            setSingleLine(); filters = arrayOf(InputFilter.LengthFilter(40)); background = null
            setPadding(activity.dp(22), 0, activity.dp(22), 0); setText(initialName)
            // Places the cursor after any prefilled name.
            setSelection(text.length)
        }
        // Live name counter (only shown with the name field).
        val counter = TextView(activity).apply {
            // Seeded by hand because the text was set before the watcher is attached, so the
            // watcher never sees the initial name.
            text = "${initialName.length}/40"
            setTextColor(color(R.color.text_secondary)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            layoutParams = LinearLayout.LayoutParams(wrap, wrap).apply {
                topMargin = activity.dp(4); marginStart = activity.dp(22)
            }
        }

        if (withName) {
            root.addView(FrameLayout(activity).apply {
                setBackgroundResource(R.drawable.bg_card_c)
                layoutParams = LinearLayout.LayoutParams(match, activity.dp(50)).apply { topMargin = activity.dp(14) }
                addView(nameInput, FrameLayout.LayoutParams(match, match))
            })
            root.addView(counter)
        }

        // Button row: "Cancel" (left, ghost) + primary action (right). The primary
        // is greyed out until there's a valid name, then becomes the pill.
        fun updateConfirm() {
            // The button counts as valid when there is no name field or the trimmed text is not
            // empty; for example, "   " leaves it greyed. This only changes the button's look. The
            // click handler checks the name again on its own.
            val ok = !withName || nameInput.text.toString().trim().isNotEmpty()
            confirmBtn.apply {
                setBackgroundResource(if (ok) R.drawable.bg_pill else R.drawable.bg_seg)
                setTextColor(color(if (ok) R.color.on_pill else R.color.text_secondary))
            }
        }
        confirmBtn = TextView(activity).apply {
            setText(confirm); gravity = Gravity.CENTER; setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(activity.dp(26), 0, activity.dp(26), 0)
        }
        // Live name counter + re-evaluate the Create button's look.
        nameInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                counter.text = "${(s?.length ?: 0)}/40"
            }
            // Runs once the edit is applied, so updateConfirm reads the final text.
            override fun afterTextChanged(s: Editable?) = updateConfirm()
        })
        // Sets the starting look: greyed for an empty create, the pill for a prefilled rename or
        // for cover-only editing.
        updateConfirm()

        confirmBtn.setOnClickListener {
            // The trimmed value is what gets stored, so leading and trailing spaces never reach
            // PlaylistStore.
            val name = if (withName) nameInput.text.toString().trim() else initialName
            if (name.isEmpty()) { Toast.makeText(activity, R.string.pl_enter_name, Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // A name that already exists is rejected unless it matches the original name ignoring
            // case. This lets a rename change only the case, such as "rock" to "Rock", and lets an
            // unchanged name through.
            if (withName && PlaylistStore.exists(name) && !name.equals(initialName, ignoreCase = true)) {
                Toast.makeText(activity, R.string.pl_exists, Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            // The sheet is dismissed before the callback runs, so callers' onDone refreshes happen
            // with the sheet already closing.
            dialog.dismiss(); onConfirm(name, selected)
        }
        val cancelBtn = TextView(activity).apply {
            setText(android.R.string.cancel); gravity = Gravity.CENTER
            setTextColor(color(R.color.text_secondary)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(activity.dp(16), 0, activity.dp(16), 0)
            setOnClickListener { dialog.dismiss() }
        }
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(match, wrap).apply { topMargin = activity.dp(8) }
            addView(cancelBtn, LinearLayout.LayoutParams(wrap, activity.dp(44)))
            addView(confirmBtn, LinearLayout.LayoutParams(wrap, activity.dp(44)).apply { marginStart = activity.dp(10) })
        })

        // Scrollable so the cover strip + keyboard never push actions off-screen.
        val chrome = NestedScrollView(activity).apply {
            // Fill-viewport lets the content stretch to the sheet's height while still scrolling
            // when the keyboard takes space.
            isNestedScrollingEnabled = true; overScrollMode = View.OVER_SCROLL_NEVER; isFillViewport = true
            addView(root, ViewGroup.LayoutParams(match, wrap))
        }
        Sheets.present(dialog, chrome)

        // Name-only editor (rename) → focus the name and raise the keyboard so
        // you can type straight away; keyboard adjusts the layout above it.
        if (withName && !withCover) nameInput.postDelayed({
            // The 350 ms delay lets the sheet finish appearing before focus is requested; an
            // implicit request lets the system decide whether to show the keyboard.
            nameInput.requestFocus()
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT)
        }, 350)
    }

    // ── Shared visual helpers ────────────────────────────────────────────────

    /** A cover in a rounded frame; [selected] adds an accent-coloured selection ring. */
    private fun framed(cover: Int, sizeDp: Int, radiusDp: Int, selected: Boolean): FrameLayout =
        FrameLayout(activity).apply {
            // The transparent fill keeps only the optional 2 dp accent ring visible around the
            // cover.
            background = GradientDrawable().apply {
                cornerRadius = activity.dp(radiusDp).toFloat(); setColor(0x00000000)
                if (selected) setStroke(activity.dp(2), color(R.color.accent))
            }
            setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2))
            // The inner radius is 3 dp smaller so the image follows the ring's curve inside the 2
            // dp padding; a 14 dp frame clips the image at 11 dp.
            addView(coverImage(cover, sizeDp, radiusDp - 3), FrameLayout.LayoutParams(match, match))
        }

    /** Rounded cover via an outline clip. */
    private fun coverImage(cover: Int, sizeDp: Int, radiusDp: Int): ImageView = ImageView(activity).apply {
        // Center-crop fills the square box whatever the artwork's aspect ratio.
        setImageResource(cover); scaleType = ImageView.ScaleType.CENTER_CROP
        val r = activity.dp(radiusDp).toFloat()
        // The outline is computed from the view's size each time it is requested, so the rounding
        // follows the final laid-out size. clipToOutline then applies it to drawing.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: android.graphics.Outline) { outline.setRoundRect(0, 0, view.width, view.height, r) }
        }
        clipToOutline = true
    }

    private fun handle(): View = View(activity).apply {
        // A 44×4 dp bar centred at the top of each sheet.
        setBackgroundResource(R.drawable.bg_soft)
        layoutParams = LinearLayout.LayoutParams(activity.dp(44), activity.dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL }
    }

    private fun hairline(): View = View(activity).apply {
        // A full-width 1 dp divider in the stroke colour, used under the new-playlist row.
        setBackgroundColor(color(R.color.stroke)); layoutParams = LinearLayout.LayoutParams(match, activity.dp(1))
    }

    /**
     * Resolves a colour resource against the activity's context.
     */
    private fun color(id: Int) = ContextCompat.getColor(activity, id)
}
