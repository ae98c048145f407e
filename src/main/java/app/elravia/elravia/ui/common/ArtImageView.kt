package app.elravia.elravia.ui.common

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.imageview.ShapeableImageView

/**
 * Cover-art image. It is a [ShapeableImageView], so a layout rounds its corners with
 * shapeAppearanceOverlay the same way as the plain art views, and [ArtLoader] fills it like any
 * other ImageView.
 */
class ArtImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ShapeableImageView(context, attrs)
