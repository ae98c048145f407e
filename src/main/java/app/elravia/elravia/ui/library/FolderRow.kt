/*
 * Defines the row kinds of a folder tree list. Each key is a one-letter kind tag plus the folder
 * path, so the same folder can appear as a card, header and sub-row with distinct keys.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.FolderNode
import app.elravia.elravia.data.Song

/** One row in the folder tree; key identifies it by kind and path. */
sealed class FolderRow {
    abstract val key: String
    data class Card(val node: FolderNode, val open: Boolean) : FolderRow() {
        override val key get() = "c" + node.path
    }
    data class Header(val node: FolderNode) : FolderRow() {
        override val key get() = "h" + node.path
    }
    data class Sub(val node: FolderNode) : FolderRow() {
        override val key get() = "s" + node.path
    }
    data class Track(val song: Song, val node: FolderNode) : FolderRow() {
        /**
         * Adding "|" and the song id keeps tracks in one folder apart, for example "t/a|42" and
         * "t/a|43".
         */
        override val key get() = "t" + node.path + "|" + song.id
    }
}
