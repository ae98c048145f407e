/*
 * Reads a song's technical metadata through SongMeta using the application context.
 */
package app.elravia.elravia.ui.player

import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongMeta

internal suspend fun NowPlayingActivity.readTech(song: Song): SongMeta.Tech =
    SongMeta.readTech(applicationContext, song)
