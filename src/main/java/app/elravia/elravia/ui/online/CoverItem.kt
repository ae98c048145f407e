package app.elravia.elravia.ui.online

import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.OnlineRepository

/** Data for one cover card. */
class CoverItem(
    val key: Long,
    val title: String,
    val sub: String,
    val artUrl: String?,
    val badge: String?,
    val song: Song?,
    val hit: OnlineRepository.Hit?
)
