package app.elravia.elravia.data.online

import kotlinx.coroutines.Deferred

/** Waits for the lyrics text that [lyricsJob] is fetching. */
internal suspend fun awaitLyrics(lyricsJob: Deferred<String>): String = lyricsJob.await()
