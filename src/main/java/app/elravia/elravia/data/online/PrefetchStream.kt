package app.elravia.elravia.data.online

/** Silently pre-resolves a page's playable stream; [then] runs only on success. */
suspend fun prefetchStream(pageUrl: String, then: () -> Unit) {
    // Exceptions thrown by then() are swallowed too, so a failing callback never propagates.
    runCatching { OnlineRepository.streamUrl(pageUrl) }.onSuccess { runCatching { then() } }
}
