/*
 * Exposes the streaming settings as properties that read and write straight through to
 * SettingsStore, and builds the option lists a settings screen shows. Each list is rebuilt on
 * every call, so its texts come from the Context's current resources. Entries go through
 * buildOption, which turns resource ids into a StreamOption; the cache-quota list instead uses
 * fixed size texts.
 */
package app.elravia.elravia.ui.settings

import android.content.Context
import app.elravia.elravia.R
import app.elravia.elravia.data.SettingsStore

/**
 * Настройки потоковой передачи и списки их вариантов с текстами из ресурсов.
 */
object StreamUi {

    /** Значения читаются и пишутся прямо в [SettingsStore]. */
    var wifi: Int
        get() = SettingsStore.streamWifi
        set(value) { SettingsStore.streamWifi = value }

    var cell: Int
        get() = SettingsStore.streamCell
        set(value) { SettingsStore.streamCell = value }

    var start: Int
        get() = SettingsStore.streamStart
        set(value) { SettingsStore.streamStart = value }

    var codec: Int
        get() = SettingsStore.streamCodec
        set(value) { SettingsStore.streamCodec = value }

    var buffer: Int
        get() = SettingsStore.streamBuffer
        set(value) { SettingsStore.streamBuffer = value }

    var cache: Boolean
        get() = SettingsStore.streamCache
        set(value) { SettingsStore.streamCache = value }

    var quota: Int
        get() = SettingsStore.streamQuota
        set(value) { SettingsStore.streamQuota = value }

    /** Нулевой id ресурса даёт пустую строку; без [pill] подпись повторяет [label]. */
    private fun buildOption(
        c: Context, label: Int, desc: Int = 0, note: Int = 0, pill: Int = 0,
    ) = StreamOption(
        c.getString(label),
        if (desc != 0) c.getString(desc) else "",
        if (note != 0) c.getString(note) else "",
        c.getString(if (pill != 0) pill else label),
    )

    /**
     * Only the low-quality entry passes a pill id; for the other three, buildOption gets pill 0
     * and reuses the label, so their pill text equals the label.
     */
    fun quality(c: Context) = listOf(
        buildOption(c, R.string.sq_auto, R.string.sq_auto_d, R.string.sq_auto_b),
        buildOption(c, R.string.sq_high, R.string.sq_high_d, R.string.sq_high_b),
        buildOption(c, R.string.sq_normal, R.string.sq_normal_d, R.string.sq_normal_b),
        buildOption(c, R.string.sq_low, R.string.sq_low_d, R.string.sq_low_b, R.string.sq_low_pill),
    )

    /**
     * Shares its name with the start property; Kotlin tells them apart because this one takes a
     * Context. The named pill argument skips note, so every entry here has an empty note.
     */
    fun start(c: Context) = listOf(
        buildOption(c, R.string.ss_fast, R.string.ss_fast_d, pill = R.string.ss_fast_pill),
        buildOption(c, R.string.ss_best, R.string.ss_best_d, pill = R.string.ss_best_pill),
        buildOption(c, R.string.ss_fixed, R.string.ss_fixed_d, pill = R.string.ss_fixed_pill),
    )

    /**
     * Only label and description are given, so each note is empty and each pill repeats the label.
     */
    fun codec(c: Context) = listOf(
        buildOption(c, R.string.sc_auto, R.string.sc_auto_d),
        buildOption(c, R.string.sc_opus, R.string.sc_opus_d),
        buildOption(c, R.string.sc_aac, R.string.sc_aac_d),
    )

    /**
     * As in start, the note is skipped and each entry has its own pill text.
     */
    fun buffer(c: Context) = listOf(
        buildOption(c, R.string.sb_normal, R.string.sb_normal_d, pill = R.string.sb_normal_pill),
        buildOption(c, R.string.sb_aggr, R.string.sb_aggr_d, pill = R.string.sb_aggr_pill),
        buildOption(c, R.string.sb_ext, R.string.sb_ext_d, pill = R.string.sb_ext_pill),
    )

    /** Размеры кэша — не текст, а число: локализация их не касается. */
    fun quota() = listOf(
        StreamOption("512 MB"),
        StreamOption("1 GB"),
        StreamOption("2 GB"),
        StreamOption("4 GB"),
    )
}
