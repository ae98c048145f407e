/*
 * Fetches the first search page for a query using the fragment's current kind.
 */
package app.elravia.elravia.ui.online

import app.elravia.elravia.data.online.OnlineRepository

internal suspend fun OnlineFragment.fetchSearchPage(q: String): OnlineRepository.HitPage =
    OnlineRepository.searchHits(q, kind)
