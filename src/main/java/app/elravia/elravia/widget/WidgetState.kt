package app.elravia.elravia.widget

/**
 * Everything the widget needs to draw one frame.
 */
class WidgetState(
    val title: String,
    val artist: String,
    val playing: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val favorite: Boolean = false,
    val shuffle: Boolean = false,
    /** 0 off; 2 shows the repeat-one icon. */
    val repeat: Int = 0,
) {
    /**
     * Zero or negative duration gives 0; a position past the end clamps to 1.
     */
    val fraction: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
