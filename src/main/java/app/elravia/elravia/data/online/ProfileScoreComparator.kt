package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

import kotlin.comparisons.compareValues
import kotlin.random.Random

/** Sorts by taste score plus a random jitter, highest first; each song keeps one jittered key. */
internal class ProfileScoreComparator(private val taste: TasteStore.Profile) : Comparator<Song> {
    private val keys = HashMap<Song, Double>()

    override fun compare(a: Song, b: Song): Int {
        // Each song's jittered key is stored once, so repeated comparisons during one sort stay
        // consistent and the Comparator contract holds.
        val sa = keys.getOrPut(a) { taste.score(a) + Random.nextDouble() * 3.0 }
        val sb = keys.getOrPut(b) { taste.score(b) + Random.nextDouble() * 3.0 }
        // Arguments are swapped, so higher scores sort first.
        return compareValues(sb, sa)
    }
}
