package app.elravia.elravia.playback

/** Holds the current audio session id. */
object AudioSession {
    @Volatile var id: Int = 0
}
