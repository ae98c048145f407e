package app.elravia.elravia.data.online

/** Re-extracts the download options for the page of [old], with force set. */
internal suspend fun fetchFreshOptions(old: Downloads.Option): List<Downloads.Option> =
    Downloads.options(old.pageUrl, true)
