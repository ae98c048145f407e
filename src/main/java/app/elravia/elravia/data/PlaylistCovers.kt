package app.elravia.elravia.data

// Bundled playlist cover drawables, looked up by a wrapping index.
object PlaylistCovers {
    val all: IntArray = intArrayOf()

    fun res(index: Int): Int = all[((index % count) + count) % count]

    val count: Int get() = all.size
}
