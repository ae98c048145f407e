/*
 * Gives a FrameLayout a VinylDrawable background at construction, so any children draw over the
 * disc.
 */
package app.elravia.elravia.ui.common

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Frame with a [VinylDrawable] disc background.
 */
class VinylDiscLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
  init {
    background = VinylDrawable()
  }
}
