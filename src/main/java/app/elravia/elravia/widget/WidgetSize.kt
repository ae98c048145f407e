package app.elravia.elravia.widget

/**
 * The three widget designs with their nominal size in dp.
 */
enum class WidgetSize(val widthDp: Int, val heightDp: Int) {
    /**
     * Fed to the dp overload of layoutFor, each pair picks its own design.
     */
    SMALL(160, 160),
    SLIM(340, 80),
    LARGE(340, 160),
}
