/*
 * Maps a stored theme choice to an AppCompat night mode and sets it as the app-wide default; any
 * value other than 1 or 2 follows the system.
 */
package app.elravia.elravia.ui.settings

import androidx.appcompat.app.AppCompatDelegate

/** Применяет выбранную тему к приложению: 0=системная, 1=светлая, 2=тёмная. */
object ThemeMode {
    fun apply(choice: Int) {
        AppCompatDelegate.setDefaultNightMode(
            when (choice) {
                1 -> AppCompatDelegate.MODE_NIGHT_NO
                2 -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }
}
