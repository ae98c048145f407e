package app.elravia.elravia.playback

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import app.elravia.elravia.data.SettingsStore
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * A LoadControl that forwards every call to the real [DefaultLoadControl]
 * through a dynamic proxy, except that loading stops once the buffered
 * duration reaches the current "Stream buffer" setting (20 s, 60 s or 120 s),
 * read on every decision.
 */
@OptIn(UnstableApi::class)
internal object LiveLoadControl {

    /**
     * The proxy implements only LoadControl, so callers cannot reach any other interface of
     * DefaultLoadControl through it.
     */
    fun wrap(base: DefaultLoadControl): LoadControl = Proxy.newProxyInstance(
        LoadControl::class.java.classLoader,
        arrayOf(LoadControl::class.java)
    ) { _, method, args ->
        try {
            if (method.name == "shouldContinueLoading" && args != null && args.size == 1 &&
                args[0] is LoadControl.Parameters
            ) {
                val p = args[0] as LoadControl.Parameters
                // The setting is read on every call, so a change applies without rebuilding the
                // player. Values other than 1 or 2 give 20 s.
                val targetUs = when (SettingsStore.streamBuffer) {
                    1 -> 60_000_000L
                    2 -> 120_000_000L
                    else -> 20_000_000L
                }
                // This can only stop loading earlier: the base control's own rules still have to
                // agree. For example, 25 s buffered with the 20 s setting stops loading.
                p.bufferedDurationUs < targetUs && base.shouldContinueLoading(p)
            } else {
                // The proxy passes a null args array for zero-arg methods.
                if (args == null) method.invoke(base) else method.invoke(base, *args)
            }
        } catch (e: InvocationTargetException) {
            // Rethrow the original exception instead of the reflection wrapper.
            throw e.targetException ?: e
        }
    } as LoadControl
}
