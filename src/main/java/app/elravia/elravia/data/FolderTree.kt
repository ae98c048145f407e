package app.elravia.elravia.data

// Builds a navigable folder hierarchy from a flat song list using each
// song's folder path. Each folder accumulates counts/date/duration/size
// from its whole subtree.
object FolderTree {

    private const val INTERNAL = "/storage/emulated/0"

    fun build(songs: List<Song>, internalName: String, unknownName: String): FolderNode {
        val root = FolderNode("", "", null)
        val map = HashMap<String, FolderNode>()
        for (s in songs) {
            val folder = s.folder.trimEnd('/')
            // Resolve a `base` mount anchor and the folder `rel`ative to it.
            val base: String
            val rel: List<String>
            when {
                folder.isBlank() -> { base = ""; rel = listOf(unknownName) }
                folder == INTERNAL -> { base = INTERNAL; rel = emptyList() }
                folder.startsWith(INTERNAL + "/") -> {
                    base = INTERNAL
                    rel = folder.removePrefix(INTERNAL + "/").split('/').filter { it.isNotEmpty() }
                }
                folder.startsWith("/storage/") -> {
                    val parts = folder.removePrefix("/storage/").split('/').filter { it.isNotEmpty() }
                    base = "/storage/" + (parts.firstOrNull() ?: "")
                    rel = parts.drop(1)
                }
                else -> { base = ""; rel = folder.trim('/').split('/').filter { it.isNotEmpty() } }
            }
            // A song directly in a mount root gets a node for the mount itself;
            // otherwise the mount has no node and the first relative segment
            // sits directly under the root.
            var node = root
            if (rel.isEmpty()) {
                val name = if (base == INTERNAL) internalName else base.substringAfterLast('/')
                node = map.getOrPut(base) { FolderNode(name, base, node).also { node.children.add(it) } }
            } else {
                var cum = base
                for (seg in rel) {
                    cum = "$cum/$seg"
                    val p = node
                    node = map.getOrPut(cum) { FolderNode(seg, cum, p).also { p.children.add(it) } }
                }
            }
            node.songs.add(s)
        }
        total(root)
        return root
    }

    private fun total(n: FolderNode) {
        n.total = n.songs.size
        n.dateAdded = n.songs.maxOfOrNull { it.dateAdded } ?: 0L
        n.durationMs = n.songs.sumOf { it.durationMs }
        n.sizeBytes = n.songs.sumOf { it.sizeBytes }
        for (c in n.children) {
            total(c)
            n.total += c.total
            n.dateAdded = maxOf(n.dateAdded, c.dateAdded)
            n.durationMs += c.durationMs
            n.sizeBytes += c.sizeBytes
        }
    }
}
