package app.elravia.elravia.ui.common

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Frame of the cassette now-playing style. Its look (tape art, cover) comes from the children
 * the layout puts in it; it is its own class so the binding can tell the style frames apart.
 */
class CassetteLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
