package app.elravia.elravia.ui.online

import app.elravia.elravia.data.online.OnlineRepository

// ---------------- mood sheet ----------------

private suspend fun OnlineFragment.loadMoodShelves(
    m: OnlineRepository.Mood,
    force: Boolean,
): List<OnlineRepository.Shelf> = OnlineRepository.loadMood(m, force)
