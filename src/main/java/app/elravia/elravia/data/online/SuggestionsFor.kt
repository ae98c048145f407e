package app.elravia.elravia.data.online

/**
 * Autocomplete suggestions for a query, capped at eight. A blank query
 * yields no suggestions.
 */
suspend fun suggestionsFor(query: String): List<String> {
    // Whitespace-only queries count as blank, so the extractor is never called for them.
    if (query.isBlank()) return emptyList()
    // Keeps the first eight entries in the extractor's order.
    return OnlineRepository.yt.suggestionExtractor.suggestionList(query).take(8)
}
