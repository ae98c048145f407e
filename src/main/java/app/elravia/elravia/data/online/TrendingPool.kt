package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

/** A trending-this-week pool for the repository's country, with [variant] appended to the query. */
internal suspend fun trendingPool(variant: String, force: Boolean): List<Song> {
    // trim drops the trailing space left when variant is blank.
    val query = "trending songs this week ${OnlineRepository.countryName} $variant".trim()
    return OnlineRepository.pool(query, force)
}
