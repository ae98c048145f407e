package app.elravia.elravia.data.online

import kotlinx.coroutines.delay

/**
 * Resolves a stream URL, and if that fails drops the pinned entry for the
 * page and tries once more after a short pause. Returns null when both
 * attempts fail.
 */
suspend fun streamUrlWithRetry(pageUrl: String): String? {
    // Any exception counts as a failure, not just a null result. A URL from the first attempt is
    // returned at once.
    runCatching { OnlineRepository.streamUrl(pageUrl) }.getOrNull()
        ?.let { return it }
    // The pinned entry for this page is dropped before the single retry.
    OnlineRepository.pinned.remove(pageUrl)
    // Wait 1.2 seconds before the second attempt.
    delay(1_200)
    return runCatching { OnlineRepository.streamUrl(pageUrl) }.getOrNull()
}
