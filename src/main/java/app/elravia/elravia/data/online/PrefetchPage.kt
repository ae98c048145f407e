package app.elravia.elravia.data.online

/** Resolves a page's stream info ahead of playback; failures are ignored. */
suspend fun prefetch(pageUrl: String) {
    // The returned info is dropped, and runCatching swallows any exception it throws.
    runCatching { OnlineRepository.streamInfo(pageUrl) }
}
