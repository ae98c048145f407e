package app.elravia.elravia.ui.common

import android.app.Dialog

import java.lang.ref.WeakReference

/**
 * Keeps alert dialogs from stacking.
 *
 * `show(dialog)` keeps a single live dialog at most: it dismisses the previously
 * shown one if it is still open, then shows the new one. The previous dialog is
 * held through a weak reference only.
 */
object Overlays {

    /**
     * Weak, so a dialog that has gone can still be collected.
     */
    private var current: WeakReference<Dialog>? = null

    fun <T : Dialog> show(dialog: T): T {
        current?.get()?.let { prev ->
            if (prev !== dialog && prev.isShowing) {
                // A failing dismiss is ignored so the new dialog still shows.
                runCatching { prev.dismiss() }
            }
        }
        current = WeakReference(dialog)
        dialog.show()
        return dialog
    }
}
