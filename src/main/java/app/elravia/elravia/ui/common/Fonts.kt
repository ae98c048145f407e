package app.elravia.elravia.ui.common

import android.content.Context
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

/** Central font access for the Doto display face. */
object Fonts {

    private var cached: Typeface? = null

    /** Doto from `res/font`, falling back to monospace when it is missing. */
    fun dot(context: Context): Typeface {
        // The first resolved typeface, including the monospace fallback, is cached for the
        // process, so later calls never retry the lookup.
        cached?.let { return it }
        // getIdentifier returns 0 when no "doto" font resource exists, which selects the fallback.
        val id = context.resources.getIdentifier("doto", "font", context.packageName)
        val typeface = (if (id != 0) ResourcesCompat.getFont(context, id) else null)
            ?: Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        cached = typeface
        return typeface
    }
}
