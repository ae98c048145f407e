package app.elravia.elravia.data

/** A folder in the on-device hierarchy. */
class FolderNode(val name: String, val path: String, val parent: FolderNode?) {
    val children = ArrayList<FolderNode>()
    val songs = ArrayList<Song>()
    var total = 0; var durationMs = 0L; var sizeBytes = 0L; var dateAdded = 0L

    /** Every song in this folder AND all subfolders. */
    fun allSongs(): List<Song> = ArrayList<Song>().also { collect(it) }
    private fun collect(out: ArrayList<Song>) {
        out.addAll(songs); children.forEach { it.collect(out) }
    }

    /** Path from below the root down to this folder (the root itself is excluded). */
    fun chain(): List<FolderNode> {
        val c = ArrayList<FolderNode>(); var n: FolderNode? = this
        // Stops at the parentless root and prepends, so calling this on b in root/a/b gives [a,
        // b], and calling it on the root gives an empty list.
        while (n != null && n.parent != null) { c.add(0, n); n = n.parent }
        return c
    }
}
