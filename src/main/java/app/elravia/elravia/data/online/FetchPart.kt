package app.elravia.elravia.data.online

import android.content.Context

import java.io.File

/** Downloads the audio of [job] into [part]. */
internal suspend fun fetchPart(ctx: Context, job: Downloads.Job, part: File) {
    // Exceptions from Downloads.fetch reach the caller unchanged.
    Downloads.fetch(ctx, job, part)
}
