package app.elravia.elravia.ui.common

import android.view.Choreographer

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * An animation value driven by a damped *spring* on the Choreographer, with its
 * own velocity, so a gesture can throw it and it still settles on the target.
 *
 * [set] installs a value outright; [animateTo] springs from the current
 * position with the given start velocity.
 */
class SpringValue(private val onUpdate: (Float) -> Unit) {

    var value = 0f
        private set
    private var velocity = 0f
    private var target = 0f
    private var stiffness = 380f
    private var ratio = 0.66f
    private var running = false
    private var lastNanos = 0L
    private var onEnd: (() -> Unit)? = null

    /** Install a value outright and stop animating. */
    fun set(v: Float) {
        stop()
        value = v
        target = v
        velocity = 0f
        onUpdate(v)
    }

    fun animateTo(
            to: Float,
            stiffness: Float,
            damping: Float,
            startVelocity: Float = 0f,
            onSettled: (() -> Unit)? = null
    ) {
        target = to
        this.stiffness = stiffness
        ratio = damping
        // Calling again mid-flight retargets and replaces the velocity without posting a second
        // callback.
        velocity = startVelocity
        onEnd = onSettled
        if (!running) {
            running = true
            // Zero marks the first frame, which assumes 16 ms.
            lastNanos = 0L
            Choreographer.getInstance().postFrameCallback(frame)
        }
    }

    /** Freeze at the current value. Cancels any onSettled so it never fires. */
    fun stop() {
        if (running) {
            running = false
            Choreographer.getInstance().removeFrameCallback(frame)
        }
        // Cleared even when idle, so a stale callback can never fire later.
        onEnd = null
    }

    private val frame = Choreographer.FrameCallback { now -> step(now) }

    private fun step(now: Long) {
        if (!running) return
        // Substep the integration so a long frame can't make the explicit
        // Euler step explode.
        val dt = if (lastNanos == 0L) 0.016f
        else ((now - lastNanos) / 1_000_000_000f).coerceIn(0.001f, 0.033f)
        lastNanos = now
        // Unit mass: ω = √stiffness and damping = 2ζω. Stiffness 380 with ratio 0.66 gives ω ≈
        // 19.5 and damping ≈ 25.7.
        val omega = sqrt(stiffness)
        val damping = 2f * ratio * omega
        // About 240 substeps per second: 33 ms gives 8 steps of about 4.1 ms, and 16 ms gives 4
        // steps.
        val steps = (dt * 240f).toInt() + 1
        val h = dt / steps
        repeat(steps) {
            val a = -stiffness * (value - target) - damping * velocity
            velocity += a * h
            value += velocity * h
        }
        if (abs(velocity) < 0.002f && abs(value - target) < 0.0004f) {
            value = target
            velocity = 0f
            running = false
            onUpdate(value)
            // Cleared and stopped before the call, so onSettled may start a new animateTo that
            // posts its own frame.
            val end = onEnd
            onEnd = null
            end?.invoke()
        } else {
            onUpdate(value)
            Choreographer.getInstance().postFrameCallback(frame)
        }
    }
}
