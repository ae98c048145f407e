package app.elravia.elravia

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.children
import app.elravia.elravia.databinding.ActivityPermissionBinding
import app.elravia.elravia.ui.common.AudioAccess
import app.elravia.elravia.ui.common.useDot

/**
 * First screen. Shows why audio permission is needed, then asks. When "allow"
 * is tapped it requests everything in ONE batch: audio read permission AND,
 * when needed, notifications. If audio is already granted, it proceeds
 * straight to the library.
 */
class PermissionActivity : AppCompatActivity() {

    private companion object {
        @Deprecated("use AudioAccess.markNotificationAsked")
        const val PREFS = "permission"
        @Deprecated("use AudioAccess.markNotificationAsked")
        const val KEY_ASKED = "asked"
    }

    private lateinit var binding: ActivityPermissionBinding
    private val bars = ArrayList<ObjectAnimator>()
    private var proceeded = false
    private var requesting = false
    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val launcher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        requesting = false
        // notifications prompt is optional — remember we asked, never block on it
        if (result.containsKey(Manifest.permission.POST_NOTIFICATIONS)) {
            AudioAccess.markNotificationAsked(this)
        }
        // audio is the required gate
        if (AudioAccess.granted(this)) proceed()
        // if it was denied, stay here so the user can allow from settings
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPermissionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Dark system bar icons are used only outside night mode.
        val night = (resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !night
            isAppearanceLightNavigationBars = !night
        }

        binding.nameTop.useDot()
        binding.btnAllow.setOnClickListener { onAllow() }
    }

    override fun onStart() { super.onStart(); startBars() }

    override fun onResume() {
        super.onResume()
        // came back from the system settings screen after granting audio
        if (AudioAccess.granted(this)) askNotificationThenProceed()
    }

    override fun onStop() {
        super.onStop()
        // The animators are rebuilt in onStart, so clearing the list stops cancelled ones from
        // piling up.
        bars.forEach { it.cancel() }   // no background work while not visible
        bars.clear()
    }

    private fun onAllow() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val asked = prefs.getBoolean(KEY_ASKED, false)
        // The rationale flag is false both before the first request and after a permanent denial,
        // so the stored "asked" flag tells the two apart.
        if (asked && !shouldShowRequestPermissionRationale(AudioAccess.permission)) {
            // already denied before and "don't ask again" — send to settings
            startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            ))
        } else {
            prefs.edit().putBoolean(KEY_ASKED, true).apply()
            requestAll()
        }
    }

    /** Request audio (required) + notifications in one system dialog batch. */
    private fun requestAll() {
        // Stops a second dialog batch while one is open; the result callback clears the flag.
        if (requesting) return
        requesting = true
        val perms = ArrayList<String>()
        if (!AudioAccess.granted(this)) perms.add(AudioAccess.permission)
        if (AudioAccess.notificationNeeded(this) && !AudioAccess.notificationAsked(this))
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        // With nothing left to ask, the callback never runs, so the flag is reset and the flow
        // continues here.
        if (perms.isEmpty()) {
            requesting = false
            proceed()
        } else {
            launcher.launch(perms.toTypedArray())
        }
    }

    /** After audio is granted (e.g. returning from settings), still offer
     *  notifications once, then proceed. */
    private fun askNotificationThenProceed() {
        // onResume runs again when the system dialog closes, so these checks stop a second request
        // or a second MainActivity start.
        if (proceeded || requesting) return
        if (AudioAccess.notificationNeeded(this) && !AudioAccess.notificationAsked(this))
            requestAll()
        else
            proceed()
    }

    private fun proceed() {
        // Both the result callback and onResume can reach this point; the flag makes sure
        // MainActivity is started only once.
        if (proceeded) return
        proceeded = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun startBars() {
        val durations = longArrayOf(1100L, 800L, 1300L, 900L, 1150L)
        val delays = longArrayOf(0L, 200L, 100L, 300L, 50L)
        var i = 0
        for (bar in binding.eqBars.children) {
            bar.scaleY = 0.25f
            val anim = ObjectAnimator.ofFloat(bar, "scaleY", 0.25f, 1f).apply {
                // Modulo lets any number of bars reuse the five timings, so the sixth bar gets
                // 1100 ms and no delay.
                duration = durations[i % durations.size]
                startDelay = delays[i % delays.size]
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
            bars.add(anim)
            anim.start()
            i += 1
        }
    }
}
