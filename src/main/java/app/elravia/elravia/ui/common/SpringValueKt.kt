@file:JvmName("SpringValueKt")

package app.elravia.elravia.ui.common

import app.elravia.elravia.data.SettingsStore

import kotlin.ranges.coerceAtMost

/** Duration for a dock animation: as given in snappy mode, 1.4× longer
 *  otherwise. */
internal fun dockMs(ms: Long): Long =
        if (SettingsStore.dockSnappy) ms else (ms * 1.4f).toLong()

/**
 * Dock spring, slow-motion aware: snappy mode plays the spring as given;
 * otherwise it runs softer (0.55× stiffness) with the damping raised by 0.2,
 * capped at 1.
 */
internal fun SpringValue.dockTo(
        to: Float,
        stiffness: Float,
        damping: Float,
        startVelocity: Float = 0f,
        onSettled: (() -> Unit)? = null
) {
    // Read on every call. Stiffness 400 with damping 0.7 becomes 220 and 0.9, and damping 0.9 caps
    // at 1.0.
    val snappy = SettingsStore.dockSnappy
    animateTo(
            to,
            if (snappy) stiffness else stiffness * 0.55f,
            if (snappy) damping else (0.2f + damping).coerceAtMost(1f),
            startVelocity,
            onSettled
    )
}
