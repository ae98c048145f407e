/*
 * Lets the user edit two folder lists kept in SettingsStore, an exclude list and an include list,
 * from a bottom sheet. show() loads the device folders with their song counts on a background
 * thread, then passes them to open(). open() builds the sheet and defines local functions that
 * share the two mutable sets, the mode flag and the changed flag. render() rebuilds the preset
 * chips and the current list, while typed() and renderDetected() run the add-folder box. Every
 * edit writes both sets back through save(), and onChanged fires on dismiss only if save ran.
 */
package app.elravia.elravia.ui.settings

import android.content.Context
import android.graphics.Color
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import app.elravia.elravia.R
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.databinding.ItemFolderFilterRowBinding
import app.elravia.elravia.databinding.SheetFolderFilterBinding
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.useDot
import app.elravia.elravia.ui.player.Sheets

/** Bottom sheet for the folder black/white list. Saves excludedFolders /
 *  includedFolders on every change; on dismiss calls onChanged if anything
 *  was changed. */
class FolderFilterSheet(private val activity: AppCompatActivity) {

    /**
     * A preset groups several candidate paths under one chip label, and the chip counts as active
     * when any of its paths is in the current list.
     */
    private class Preset(val label: String, val paths: List<String>)

    /**
     * This external storage root is read once per sheet instance, and the preset paths, shortPath
     * and typed are all built on it.
     */
    private val root: String = Environment.getExternalStorageDirectory().absolutePath
    private val blackPresets = listOf(
        Preset("WhatsApp", listOf("$root/Android/media/com.whatsapp/WhatsApp/Media", "$root/WhatsApp/Media")),
        Preset("Recordings", listOf("$root/Recordings", "$root/Voice Recorder", "$root/Sounds")),
        Preset("Notifications", listOf("$root/Notifications")),
        Preset("Ringtones", listOf("$root/Ringtones", "$root/Alarms")),
    )
    private val whitePresets = listOf(
        Preset("Music", listOf("$root/Music")),
        Preset("Download", listOf("$root/Download")),
        Preset("Podcasts", listOf("$root/Podcasts")),
    )

    fun show(onChanged: () -> Unit) {
        // Resolve the device folder list off the main thread,
        // then open the sheet on the UI thread.
        val app = activity.applicationContext
        Thread {
            // If the folder lookup throws, the sheet still opens with no detected folders, and
            // songsIn returns 0 for every path.
            val all = runCatching { SongRepository.folders(app) }.getOrDefault(emptyList())
            // The finishing and destroyed checks stop a dialog from being built on an activity
            // that went away while the lookup ran.
            activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) open(all, onChanged) }
        }.start()
    }

    /**
     * all holds pairs of folder path and song count.
     */
    private fun open(all: List<Pair<String, Int>>, onChanged: () -> Unit) {
        val b = SheetFolderFilterBinding.inflate(LayoutInflater.from(activity))
        val dialog = Sheets.create(activity)
        // Resize the dialog window so the add-folder path input stays above the keyboard.
        @Suppress("DEPRECATION")
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Work on copies; persist on every change via save().
        val black = LinkedHashSet(SettingsStore.excludedFolders)
        val white = LinkedHashSet(SettingsStore.includedFolders)
        var mode = 0 // 0 = black(exclude), 1 = white(include)
        // changed stays false until save() runs, so dismissing the sheet without any edit never
        // calls onChanged.
        var changed = false
        val ink = ContextCompat.getColor(activity, R.color.text_primary)
        val stroke = ContextCompat.getColor(activity, R.color.stroke)

        // Returns the live set, not a copy, so chips, remove buttons and OK change black or white
        // directly, depending on mode.
        fun current(): LinkedHashSet<String> = if (mode == 0) black else white
        // Both sets are written every time, whichever mode was edited.
        fun save() { SettingsStore.excludedFolders = black; SettingsStore.includedFolders = white; changed = true }

        b.fTitle.useDot()
        b.fTitle.text = Sheets.dotted(activity, b.fTitle.text.toString())

        b.fSeg.setOptions(listOf(R.string.ff_blacklist, R.string.ff_whitelist), 0, pill = true)

        // Clicking a detected folder drops its path into the input (editable),
        // so you can trim it before applying.
        fun shortPath(p: String) = p.removePrefix(root).ifEmpty { "/" }
        // For a path ending in '/', the part after the last slash is empty, so the whole path is
        // shown instead.
        fun folderName(p: String) = p.substringAfterLast('/').ifEmpty { p }
        // Adds up the counts of all detected folders for which SongRepository.inFolder(folder, p)
        // holds.
        fun songsIn(p: String) = all.filter { SongRepository.inFolder(it.first, p) }.sumOf { it.second }
        fun divider() = View(activity).apply {
            setBackgroundColor(stroke)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        }

        // Trims the input, turns backslashes into slashes, adds a leading slash and strips
        // trailing slashes. It then prefixes root unless the path already starts with root
        // (ignoring case), "/storage/" or "/sdcard/". For example, "Music\Rock\" becomes root +
        // "/Music/Rock", a bare "/" becomes root itself, and blank input gives "".
        fun typed() = b.fInput.text.toString().trim().replace('\\', '/').let { p ->
            if (p.isEmpty()) "" else (if (p.startsWith("/")) p else "/" + p).trimEnd('/').let {
                if (it.startsWith(root, true) || it.startsWith("/storage/") || it.startsWith("/sdcard/")) it else root + it
            }
        }

        fun renderDetected() {
            val input = typed()
            val list = current()
            b.fDetected.removeAllViews()
            // All rows are rebuilt on every keystroke; folders already in the current list are
            // dimmed, made unclickable and labelled as added.
            all.forEachIndexed { i, (p, n) ->
                val row = ItemFolderFilterRowBinding.inflate(LayoutInflater.from(activity), b.fDetected, false)
                val added = list.contains(p)
                row.name.text = folderName(p)
                row.sub.text = shortPath(p)
                row.trail.isVisible = true
                row.trail.text = if (added) activity.getString(R.string.ff_added) else activity.getString(R.string.ff_songs, n)
                row.root.alpha = if (added) 0.45f else 1f
                row.root.isClickable = !added
                // Only the row whose path equals the normalised input exactly, and is not yet
                // added, gets highlighted.
                row.root.setBackgroundColor(if (p == input && !added)
                    androidx.core.content.ContextCompat.getColor(activity, R.color.accent_soft) else Color.TRANSPARENT)
                if (!added) row.root.setOnClickListener {
                    // Setting the text fires afterTextChanged, which runs renderDetected again, so
                    // the tapped row becomes highlighted.
                    b.fInput.setText(p)
                    b.fInput.setSelection(b.fInput.text.length)
                }
                if (i > 0) b.fDetected.addView(divider())
                b.fDetected.addView(row.root)
            }
            // Cap the list height so it can't push the OK/Cancel row off-screen.
            b.fDetScroll.post {
                val lp = b.fDetScroll.layoutParams
                val cap = dp(activity, 190)
                lp.height = if (b.fDetected.height > cap) cap else ViewGroup.LayoutParams.WRAP_CONTENT
                b.fDetScroll.layoutParams = lp
            }
            // OK is only active when the typed path is longer than a single
            // character, isn't the bare root, and isn't already listed.
            val valid = input.length > 1 && input.trimEnd('/') != root && list.none { it.equals(input, true) }
            b.fAddOk.isEnabled = valid
            b.fAddOk.alpha = if (valid) 1f else 0.35f
        }

        // Opening the box hides the footer and clears the input, which also triggers
        // renderDetected through the watcher, then scrolls to the bottom. Closing it drops focus
        // and hides the keyboard.
        fun setAdding(on: Boolean) {
            b.fAddBox.isVisible = on
            b.fFoot.isVisible = !on
            if (on) {
                b.fAddLabel.setText(if (mode == 0) R.string.ff_add_black else R.string.ff_add_white)
                b.fInput.setText("")
                renderDetected()
                b.root.post { b.root.fullScroll(View.FOCUS_DOWN) }
            } else {
                b.fInput.clearFocus()
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(b.fInput.windowToken, 0)
            }
        }

        fun render() {
            val isBlack = mode == 0
            val list = current()
            // In include mode, an empty list gets its own hint string.
            b.fHint.setText(when {
                isBlack -> R.string.ff_hint_black
                list.isEmpty() -> R.string.ff_hint_white_all
                else -> R.string.ff_hint_white
            })
            b.fPresetLabel.setText(if (isBlack) R.string.ff_quick_exclude else R.string.ff_quick_include)

            b.fChips.removeAllViews()
            for (pr in if (isBlack) blackPresets else whitePresets) {
                // When the chip is active, a click removes all of the preset's paths, not only the
                // ones that matched.
                val active = pr.paths.any { it in list }
                val chip = TextView(activity).apply {
                    text = (if (active) "" else "+ ") + pr.label
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setPadding(dp(activity, 10), 0, dp(activity, 10), 0)
                    setTextColor(if (active) Color.WHITE else ink)
                    setBackgroundResource(if (active) R.drawable.bg_chip_accent else R.drawable.bg_chip_white)
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 28)).apply {
                        marginEnd = dp(activity, 6)
                    }
                    setOnClickListener {
                        if (active) list.removeAll(pr.paths.toSet())
                        else list.addAll(pr.paths.filter { songsIn(it) > 0 }.ifEmpty { listOf(pr.paths.first()) })
                        // render() rebuilds every chip, so each click listener captures a fresh
                        // active value.
                        save(); render()
                    }
                }
                b.fChips.addView(chip)
            }

            b.fList.removeAllViews()
            b.fEmpty.setText(if (isBlack) R.string.ff_empty_black else R.string.ff_empty_white)
            b.fEmpty.isVisible = list.isEmpty()
            list.toList().forEachIndexed { i, p ->
                val row = ItemFolderFilterRowBinding.inflate(LayoutInflater.from(activity), b.fList, false)
                row.name.text = folderName(p)
                // The song count string is appended directly after the short path.
                row.sub.text = shortPath(p) + activity.getString(R.string.ff_songs, songsIn(p))
                row.remove.isVisible = true
                row.remove.setOnClickListener { list.remove(p); save(); render() }
                if (i > 0) b.fList.addView(divider())
                b.fList.addView(row.root)
            }
        }

        // Switching mode closes the add box before rendering, so its label and detected rows are
        // rebuilt for the new list the next time it opens.
        b.fSeg.onSelect = { i -> mode = i; setAdding(false); render() }
        b.fAddFolder.setOnClickListener { setAdding(true) }
        b.fAddCancel.setOnClickListener { setAdding(false) }
        b.fInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: android.text.Editable?) = renderDetected()
        })
        // OK repeats the validity test from renderDetected, so an invalid or duplicate path just
        // closes the box without saving.
        b.fAddOk.setOnClickListener {
            val input = typed()
            if (input.length > 1 && input.trimEnd('/') != root && current().none { it.equals(input, true) }) {
                if (current().add(input)) save()
            }
            setAdding(false); render()
        }
        b.fInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && b.fAddOk.isEnabled) b.fAddOk.performClick(); true
        }
        b.fDone.setOnClickListener { dialog.dismiss() }

        render()
        // onChanged runs at most once, when the sheet is dismissed, and only if save ran at least
        // once.
        Sheets.present(dialog, b.root, onDismiss = { if (changed) onChanged() })
    }
}
