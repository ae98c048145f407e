package app.elravia.elravia

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.content.Intent

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.StatsStore
import app.elravia.elravia.data.UpdateChecker
import app.elravia.elravia.databinding.ActivityMainBinding
import app.elravia.elravia.ui.album.AlbumFragment
import app.elravia.elravia.ui.artist.ArtistFragment
import app.elravia.elravia.ui.common.AudioAccess
import app.elravia.elravia.ui.common.FloatingNavBar
import app.elravia.elravia.ui.common.GlassDrawable
import app.elravia.elravia.ui.common.pushPage
import app.elravia.elravia.ui.favorites.FavoritesFragment
import app.elravia.elravia.ui.home.HomeFragment
import app.elravia.elravia.ui.library.LibraryFragment
import app.elravia.elravia.ui.player.MiniPlayerController
import app.elravia.elravia.ui.player.UpdateSheet
import app.elravia.elravia.ui.settings.SettingsFragment

import com.google.android.material.transition.platform.MaterialContainerTransformSharedElementCallback

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * One slot per tab, indexed 0..4 as in the nav bar.
     */
    private val tabFragments = arrayOfNulls<Fragment>(5)
    private var tab = 0
    private var dockPx = 0
    private var lastBackAt = 0L
    private var exitHint: TextView? = null
    private val hintHandler = Handler(Looper.getMainLooper())
    private val hideHint = Runnable {
        exitHint?.animate()?.alpha(0f)?.setDuration(200)
            ?.withEndAction { removeExitHint() }?.start()
    }
    private var miniPlayer: MiniPlayerController? = null
    private lateinit var miniGlass: GlassDrawable
    private var keyboardUp = false
    private var dockBeforeKeyboard = 0

    // Tabs currently held by the container (slot c) and peek (slot p) layers
    // during a pill drag; -1 when empty.
    private var pillSlotC = -1
    private var pillSlotP = -1

    private val tabHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stores are read from here on (start tab, theme); the saved theme applies before any view.
        SettingsStore.init(applicationContext)
        app.elravia.elravia.ui.settings.ThemeMode.apply(SettingsStore.theme)
        setTheme(R.style.AppTheme)
        setExitSharedElementCallback(MaterialContainerTransformSharedElementCallback())
        window.setSharedElementsUseOverlay(false)
        super.onCreate(savedInstanceState)
        app.elravia.elravia.ui.settings.ThemeSwitch.reveal(this)
        // Without audio access the permission screen takes over; returning here leaves binding
        // uninitialized, which onNewIntent checks for.
        if (AudioAccess.pending(this)) {
            startActivity(Intent(this, PermissionActivity::class.java))
            finish()
            return
        }
        StatsStore.init(applicationContext)
        app.elravia.elravia.data.SongRepository.preload(applicationContext)
        app.elravia.elravia.data.PlayerState.init(applicationContext)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Match status/nav bar icons to the active theme: dark icons on the
        // light background, light icons on the dark background.
        val night = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !night
            isAppearanceLightNavigationBars = !night
        }

        // The mini-player is drawn as glass over the swipe root.
        miniGlass = GlassDrawable(binding.miniPlayer.root) { binding.swipe }
            .apply { setCornersDp(30, 30, 0, 0) }
        binding.miniPlayer.root.background = miniGlass

        binding.navBar.backdrop = binding.swipe
        // The `true` makes the callbacks run for child fragments too.
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(
                    fm: androidx.fragment.app.FragmentManager,
                    f: Fragment,
                    v: View,
                    savedInstanceState: Bundle?,
                ) {
                    // Give pages in the container and peek layers an opaque
                    // background if they have none.
                    if ((f.id == R.id.container || f.id == R.id.peek) && v.background == null) {
                        v.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.bg))
                    }
                    // Pages that run an enter transition animate as one group.
                    if (f.enterTransition != null && v is android.view.ViewGroup) {
                        androidx.core.view.ViewGroupCompat.setTransitionGroup(v, true)
                    }
                    applyDock(f, v)
                }
            },
            true,
        )

        // Reserve the measured dock height as bottom padding in the tab
        // fragments whenever the dock height changes.
        binding.dock.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
            if ((b - t) != (ob - ot)) {
                dockPx = b - t
                supportFragmentManager.fragments.forEach { f -> f.view?.let { applyDock(f, it) } }
            }
        }

        // Hide the bottom dock while the keyboard is open and restore it
        // afterwards.
        val decor = window.decorView
        decor.viewTreeObserver.addOnGlobalLayoutListener {
            val r = android.graphics.Rect()
            decor.getWindowVisibleDisplayFrame(r)
            // The keyboard counts as open when the visible frame ends more than 20% of the window
            // height above the bottom, e.g. height 2400 and r.bottom 1500 leave 900 > 480, so
            // open; the zero-height check skips layouts before the window is measured.
            val open = decor.height > 0 && decor.height - r.bottom > decor.height * 0.2f
            if (open != keyboardUp) {
                keyboardUp = open
                if (open) {
                    dockBeforeKeyboard = dockPx
                    dockPx = 0
                    binding.dock.visibility = View.GONE
                } else {
                    binding.dock.visibility = View.VISIBLE
                    // If the dock was never measured before the keyboard opened, its current
                    // height is used instead.
                    dockPx = dockBeforeKeyboard.takeIf { it > 0 } ?: binding.dock.height
                }
                // Only tab fragments pad for the dock; detail pages don't.
                supportFragmentManager.fragments.forEach { f -> f.view?.let { applyDock(f, it) } }
            }
        }

        // The nav bar joins the mini-player while it is shown.
        miniPlayer = MiniPlayerController(binding.miniPlayer)
        miniPlayer?.onVisibility = { shown -> binding.navBar.setJoined(shown) }
        binding.navBar.setTabs(
            listOf(
                FloatingNavBar.Tab(R.drawable.ic_home, getString(R.string.tab_home)),
                FloatingNavBar.Tab(R.drawable.ic_heart_filled, getString(R.string.tab_favorites)),
                FloatingNavBar.Tab(R.drawable.ic_library, getString(R.string.tab_library)),
                FloatingNavBar.Tab(R.drawable.ic_online, getString(R.string.tab_online)),
                FloatingNavBar.Tab(R.drawable.ic_settings, getString(R.string.tab_settings)),
            )
        )
        binding.navBar.onSelected = { requestTab(it) }

        // The pill can be dragged across all 5 tabs.
        binding.navBar.onPillDragStart = { beginPillDrag() }
        binding.navBar.onPillDrag = { pos -> pillUpdate(pos) }
        binding.navBar.onPillRelease = { pos, vx -> endPillDrag(pos, vx) }

        // Swiping works only at the top level, either inside the library's
        // inner level or towards an existing neighbouring tab.
        binding.swipe.canSwipe = { dir ->
            supportFragmentManager.backStackEntryCount == 0 &&
                (libraryCanSwipe(dir) || tab + dir in 0..4)
        }

        // Bounce at the top level when there is no tab in that direction and
        // the library doesn't take the swipe.
        binding.swipe.canBounce = { dir ->
            supportFragmentManager.backStackEntryCount == 0 &&
                (!libraryCanSwipe(dir) && tab + dir !in 0..4)
        }

        binding.swipe.lightSwipe = { dir -> libraryCanSwipe(dir) }

        // For a library inner swipe the library's content pane moves.
        binding.swipe.pageFor = { dir ->
            (supportFragmentManager.findFragmentById(R.id.container) as? LibraryFragment)
                ?.takeIf { it.canSwipeInner(dir) }?.contentPane()
        }

        // Peek shows the adjacent tab, or the library's inner pane for a
        // library inner swipe.
        binding.swipe.peekFor = { dir ->
            val lib = currentLibrary()
            if (lib != null && lib.canSwipeInner(dir)) lib.peekPane(dir) else showPeek(tab + dir)
        }
        binding.swipe.onPeekCancel = { dir ->
            val lib = currentLibrary()
            if (lib != null && lib.canSwipeInner(dir)) lib.cancelPeek() else hidePeek()
        }

        binding.swipe.onDrag = { dir, f ->
            val lib = currentLibrary()
            if (lib != null && lib.canSwipeInner(dir)) lib.dragInner(dir, f)
            else binding.navBar.drag(dir, f)
        }
        binding.swipe.onDragCancel = {
            currentLibrary()?.endDragInner()
            binding.navBar.endDrag()
        }

        binding.swipe.onSettle = { dir ->
            if (libraryCanSwipe(dir)) currentLibrary()?.pillTo(dir)
            else binding.navBar.select((tab + dir).coerceIn(0, 4), true)
        }
        binding.swipe.onSwipe = { dir ->
            if (libraryCanSwipe(dir)) currentLibrary()?.swipeInner(dir) else commitPeek((tab + dir).coerceIn(0, 4))
        }

        // A saved tab wins over the configured start tab.
        tab = savedInstanceState?.getInt(KEY_TAB) ?: SettingsStore.startTab
        binding.navBar.select(tab, false)
        // After recreation the fragment manager restores the container itself, so the tab is only
        // shown on a fresh start.
        if (savedInstanceState == null) showTab(tab, false)

        // Back at the top level needs a second press within the exit window.
        val exitCallback = object : OnBackPressedCallback(
            supportFragmentManager.backStackEntryCount == 0
        ) {
            override fun handleOnBackPressed() {
                val now = System.currentTimeMillis()
                // A second press within 2000 ms of the first exits; otherwise this press starts a
                // new window.
                if (now - lastBackAt <= EXIT_WINDOW_MS) { removeExitHint(); finish() }
                else { lastBackAt = now; showExitHint() }
            }
        }
        onBackPressedDispatcher.addCallback(this, exitCallback)
        supportFragmentManager.addOnBackStackChangedListener {
            // The callback is active only at the top level, so back pops detail pages normally.
            exitCallback.isEnabled = supportFragmentManager.backStackEntryCount == 0
            updateChrome(animate = true)
        }
        updateChrome(animate = false)
        handleAlbumIntent(intent)
        checkUpdateOnStart()
        warmTabs()
    }

    /** Pre-inflate the secondary tab layouts, one every 300 ms after an
     *  initial delay, so their first open is cheaper. */
    private fun warmTabs() {
        val layouts = intArrayOf(
            R.layout.fragment_online, R.layout.fragment_library,
            R.layout.fragment_settings, R.layout.fragment_favorites,
        )
        hintHandler.postDelayed(object : Runnable {
            private var i = 0
            override fun run() {
                // Stops once the activity is going away or all four layouts are inflated; a failed
                // inflate is ignored and the next layout still runs.
                if (isFinishing || isDestroyed || i >= layouts.size) return
                runCatching { layoutInflater.inflate(layouts[i], null, false) }
                i++
                hintHandler.postDelayed(this, 300L)
            }
        }, 1500L)
    }

    /** Quiet, once-per-session update check; prompts only when newer. */
    private fun checkUpdateOnStart() {
        if (UpdateChecker.autoChecked) return
        // The flag is set before the check starts, so later launches in the same session skip it
        // even while this one is running.
        UpdateChecker.autoChecked = true
        UpdateChecker.check(this) { res ->
            if (res is UpdateChecker.Result.Available) {
                UpdateSheet(this).show(res.info, res.current)
            }
        }
    }

    /** Show the nav bar at the top level and hide it inside a page,
     *  adjusting the mini-player's corners and bottom margin. */
    private var navShown: Boolean? = null
    private fun updateChrome(animate: Boolean) {
        val main = supportFragmentManager.backStackEntryCount == 0
        // navShown starts as null, so the first call always applies the state.
        if (navShown == main) return
        navShown = main
        if (animate) {
            TransitionManager.beginDelayedTransition(
                binding.dock,
                TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .addTransition(Fade())
                    .addTransition(ChangeBounds())
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.6f)),
            )
        }
        binding.navBar.visibility = if (main) View.VISIBLE else View.GONE
        val mini = binding.miniPlayer.root
        mini.tag = main
        if (main) {
            miniGlass.setCornersDp(30, 30, 0, 0)
        } else {
            miniGlass.setCornersDp(22, 22, 22, 22)
        }
        // The margin is 2 dp with the nav bar and 12 dp as a floating card, e.g. 5 px or 33 px at
        // density 2.75.
        val bm = ((if (main) 2 else 12) * resources.displayMetrics.density).toInt()
        (mini.layoutParams as android.view.ViewGroup.MarginLayoutParams).bottomMargin = bm
        mini.requestLayout()
    }

    private fun applyDock(f: Fragment, v: View) {
        if (f.id != R.id.container && f.id != R.id.peek) return
        // Favorites pads its root; settings is left alone; other pages pad
        // their scrollers.
        if (f is FavoritesFragment) app.elravia.elravia.ui.common.DockInset.padRoot(v, dockPx)
        else if (f !is SettingsFragment) app.elravia.elravia.ui.common.DockInset.padScrollers(v, dockPx)
    }

    private fun dp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    private fun showExitHint() {
        // Only one hint exists at a time; the hide is rescheduled so it lasts the full exit
        // window.
        removeExitHint()
        val host = window.decorView.findViewById<ViewGroup>(android.R.id.content) ?: return
        val tv = TextView(this).apply {
            text = getString(R.string.exit_hint)
            setTextColor(Color.WHITE)
            textSize = 13f
            setPadding(dp(18f).toInt(), dp(10f).toInt(), dp(18f).toInt(), dp(10f).toInt())
            background = GradientDrawable().apply {
                cornerRadius = dp(24f)
                setColor(Color.parseColor("#F2161616"))
            }
            elevation = dp(6f)
            alpha = 0f
        }
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
        ).apply { bottomMargin = dp(150f).toInt() }
        host.addView(tv, lp)
        exitHint = tv
        tv.animate().alpha(1f).setDuration(180).start()
        hintHandler.removeCallbacks(hideHint)
        hintHandler.postDelayed(hideHint, EXIT_WINDOW_MS)
    }

    private fun removeExitHint() {
        hintHandler.removeCallbacks(hideHint)
        exitHint?.let { (it.parent as? ViewGroup)?.removeView(it) }
        exitHint = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent)
        if (::binding.isInitialized) handleAlbumIntent(intent)
    }

    private fun handleAlbumIntent(intent: Intent?) {
        // Shortcut actions and extras are cleared once handled so they don't
        // trigger again.
        when (intent?.action) {
            ACTION_SHUFFLE_PLAY -> {
                // Resetting the action keeps a recreated activity from running the shortcut again.
                intent.action = Intent.ACTION_MAIN
                shuffleAllSongs()
                return
            }
            ACTION_OPEN_LIBRARY -> {
                intent.action = Intent.ACTION_MAIN
                openLibraryTab()
                return
            }
            ACTION_OPEN_ONLINE -> {
                intent.action = Intent.ACTION_MAIN
                openOnlineTab()
                return
            }
        }
        if (intent?.getBooleanExtra(EXTRA_OPEN_PLAYLISTS, false) == true) {
            intent.removeExtra(EXTRA_OPEN_PLAYLISTS)
            openPlaylistsTab()
            return
        }
        intent?.getStringExtra(EXTRA_ARTIST_NAME)?.let { name ->
            val online = intent.getBooleanExtra(EXTRA_ARTIST_ONLINE, false)
            intent.removeExtra(EXTRA_ARTIST_NAME)
            intent.removeExtra(EXTRA_ARTIST_ONLINE)
            pushPage(supportFragmentManager, ArtistFragment.newInstance(name, online))
            return
        }
        intent?.getStringExtra(EXTRA_ALBUM_NAME)?.let { name ->
            val id = intent.getLongExtra(EXTRA_ALBUM_ID, 0L)
            intent.removeExtra(EXTRA_ALBUM_NAME)
            intent.removeExtra(EXTRA_ALBUM_ID)
            pushPage(supportFragmentManager, AlbumFragment.newInstance(id, name))
            return
        }
    }

    override fun onStart() { super.onStart(); miniPlayer?.attach() }
    override fun onStop() { super.onStop(); miniPlayer?.detach() }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, tab)
    }

    /** Open the library tab on its playlists page. */
    fun openPlaylistsTab() {
        // The library's page must be set before the tab is shown, so it opens on page 3.
        LibraryFragment.pendingTab = 3
        binding.navBar.select(2, false)
        showTab(2, animate = true)
    }

    /** Jump to the Online tab. */
    fun openOnlineTab() {
        binding.navBar.select(3, false)
        showTab(3, animate = true)
    }

    /** Play the whole library shuffled, loading it on a background thread
     *  when it isn't cached yet. */
    private fun shuffleAllSongs() {
        val repo = app.elravia.elravia.data.SongRepository
        val cached = repo.cached
        if (cached.isNotEmpty()) {
            PlayerState.shuffleAll(cached)
            return
        }
        val ctx = applicationContext
        Thread {
            // A failed load counts as an empty library, and nothing plays.
            val all = runCatching { repo.load(ctx) }.getOrDefault(emptyList())
            runOnUiThread { if (all.isNotEmpty()) PlayerState.shuffleAll(all) }
        }.start()
    }

    /** Jump to the library tab. */
    fun openLibraryTab() {
        binding.navBar.select(2, false)
        showTab(2, animate = true)
    }

    // ── Pill drag across all 5 tabs ─────────────────────────────────────────
    private var pillActive = false
    private var pillAnim: ValueAnimator? = null

    private fun beginPillDrag(): Boolean {
        // A drag is refused while one is running or settling, while a detail page is open, or
        // while a swipe has the container moved or the peek shown, because both use the same two
        // layers.
        if (pillActive || pillAnim != null) return false
        if (supportFragmentManager.backStackEntryCount != 0) return false
        if (binding.container.translationX != 0f || binding.peek.visibility == View.VISIBLE) return false
        pillActive = true
        // Slot c starts as the committed tab; slot p is set on first load.
        pillSlotC = tab
        pillSlotP = -1
        // Hardware layers keep the per-frame translations cheap; pillFinish turns them off again.
        binding.container.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        binding.peek.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        return true
    }

    /** Load tab [index] unless a slot already holds it: into the container
     *  if that doesn't hold [keep], otherwise into the peek. */
    private fun pillLoad(index: Int, keep: Int) {
        // Loading is skipped when either slot already shows the tab, so repeated drag updates
        // commit no transactions.
        if (pillSlotC == index || pillSlotP == index) return
        val tx = supportFragmentManager.beginTransaction().setReorderingAllowed(true)
        if (pillSlotC != keep) {
            tx.replace(R.id.container, fragmentFor(index)).commitNowAllowingStateLoss()
            pillSlotC = index
        } else {
            tx.replace(R.id.peek, fragmentFor(index)).commitNowAllowingStateLoss()
            pillSlotP = index
            binding.peek.visibility = View.VISIBLE
        }
    }

    private fun pillUpdate(pos: Float) {
        val w = binding.swipe.width.toFloat()
        if (w <= 0f) return
        // The pill spans tabs 0..4; lo is the tab on the left of the pill and hi the one on its
        // right, so p = 2.3 gives lo 2 and hi 3. At p = 4, hi is clamped to 4, equals lo, and no
        // neighbour is needed.
        val p = pos.coerceIn(0f, 4f)
        val lo = p.toInt()
        val hi = (lo + 1).coerceAtMost(4)
        // A neighbour is loaded only when the pill is measurably past lo, so resting exactly on a
        // tab keeps just one page loaded.
        val needHi = hi != lo && (p - lo) > 0.001f
        pillLoad(lo, if (needHi) hi else -1)
        if (needHi) pillLoad(hi, lo)

        val off = w * 2f
        binding.container.translationX = pillTx(lo, p, w, needHi, hi, off, pillSlotC)
        if (pillSlotP >= 0) binding.peek.translationX = pillTx(lo, p, w, needHi, hi, off, pillSlotP)
    }

    /**
     * Offset for the page in slot [index]: the page at lo sits (lo - p) widths to the left, the
     * page at hi sits (hi - p) widths to the right, and any other page is parked at [off], two
     * widths away, fully off-screen. For p = 2.3: lo is at -0.3w and hi at 0.7w.
     */
    private fun pillTx(lo: Int, p: Float, w: Float, needHi: Boolean, hi: Int, off: Float, index: Int) =
        when {
            index == lo -> (lo - p) * w
            needHi && index == hi -> (hi - p) * w
            else -> off
        }

    private fun endPillDrag(pos: Float, vx: Float) {
        val p = pos.coerceIn(0f, 4f)
        var target = Math.round(p)
        // A fast fling overrides rounding and moves to the next tab in the fling's direction: at p
        // = 1.2, vx = -900 gives tab 1 and vx = 900 gives tab 2.
        if (abs(vx) > 700f) {
            target = if (vx < 0f) floor(p.toDouble()).toInt() else ceil(p.toDouble()).toInt()
        }
        target = target.coerceIn(0, 4)
        binding.navBar.select(target, true)

        val distance = abs(target - p)
        // Already on the target, so the pages are settled without an animation.
        if (distance < 0.002f) {
            pillFinish(target); return
        }
        val anim = ValueAnimator.ofFloat(p, target.toFloat())
        // Duration scales with the distance to travel.
        anim.duration = (170 + 150 * distance).toLong()
        anim.interpolator = DecelerateInterpolator(1.6f)
        anim.addUpdateListener { pillUpdate(it.animatedValue as Float) }
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(a: Animator) {}
            override fun onAnimationCancel(a: Animator) {}
            override fun onAnimationRepeat(a: Animator) {}
            // Android also calls onAnimationEnd after a cancel, so the slots and layer types are
            // restored on either path; pillAnim is cleared first so a new drag can begin.
            override fun onAnimationEnd(a: Animator) { pillAnim = null; pillFinish(target) }
        })
        anim.start()
        pillAnim = anim
    }

    private fun pillFinish(target: Int) {
        // Decide before the slots are reset whether `target` sits in the peek.
        val onPeek = pillSlotP == target && pillSlotC != target
        binding.container.setLayerType(View.LAYER_TYPE_NONE, null)
        binding.peek.setLayerType(View.LAYER_TYPE_NONE, null)
        if (onPeek) {
            commitPeek(target)                // promotes peek → container, tab=target
        } else {
            hidePeek()
            // The container already shows the target, so only the index needs updating, with no
            // transaction.
            tab = target
        }
        binding.container.translationX = 0f
        binding.peek.translationX = 0f
        pillSlotC = -1; pillSlotP = -1; pillActive = false
    }

    // ── Library layer and peek ──────────────────────────────────────────────
    private fun currentLibrary(): LibraryFragment? =
        supportFragmentManager.findFragmentById(R.id.container) as? LibraryFragment

    /** One kept fragment per tab, reused while it isn't added; otherwise a
     *  new one replaces it. */
    private fun fragmentFor(index: Int): Fragment {
        val held = tabFragments[index]
        // A kept fragment can't be added twice, so one already attached, for example in the other
        // drag layer, gets a fresh instance that becomes the kept one.
        if (held != null && !held.isAdded) return held
        val f: Fragment = when (index) {
            0 -> HomeFragment()
            1 -> FavoritesFragment()
            2 -> LibraryFragment()
            3 -> app.elravia.elravia.ui.online.OnlineFragment()
            else -> app.elravia.elravia.ui.settings.SettingsFragment()
        }
        tabFragments[index] = f
        return f
    }

    private fun showPeek(index: Int): View? {
        if (index !in 0..4) return null
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.peek, fragmentFor(index))
            .commitNowAllowingStateLoss()
        binding.peek.visibility = View.VISIBLE
        return binding.peek
    }

    private fun hidePeek() {
        supportFragmentManager.findFragmentById(R.id.peek)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }
        binding.peek.visibility = View.GONE
    }

    /** Promote the peek to the real page. */
    private fun commitPeek(next: Int) {
        // Snapshot the peek before it is removed and lay the image over the
        // swipe view, so the container swap underneath isn't visible.
        val frozen = binding.peek.let { peek ->
            if (peek.width > 0 && peek.height > 0) {
                val bmp = android.graphics.Bitmap.createBitmap(
                    peek.width, peek.height, android.graphics.Bitmap.Config.ARGB_8888,
                )
                android.graphics.Canvas(bmp).apply {
                    drawColor(ContextCompat.getColor(this@MainActivity, R.color.bg))
                    peek.draw(this)
                }
                ImageView(this).apply {
                    setImageBitmap(bmp)
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                }.also { binding.swipe.addView(it) }
            } else null
        }
        hidePeek()
        // The commit is immediate so the container holds the new page before the snapshot starts
        // fading.
        showTab(next, animate = false, immediate = true)
        frozen?.let { ghost ->
            val drop = Runnable { (ghost.parent as? ViewGroup)?.removeView(ghost) }
            // Fade the snapshot out once the container is about to draw, and
            // remove it when the fade ends.
            OneShotPreDrawListener.add(binding.container, Runnable {
                ghost.animate().alpha(0f).setStartDelay(80).setDuration(160)
                    .withEndAction(drop).start()
            })
            // Fallback removal in case the fade never finishes.
            ghost.postDelayed(drop, 1500L)
        }
    }

    /** True when the library is the current page and takes the swipe in
     *  direction [dir] itself. */
    private fun libraryCanSwipe(dir: Int): Boolean =
        currentLibrary()?.canSwipeInner(dir) == true

    // ── Tab selection ───────────────────────────────────────────────────────
    private var pendingTab: Runnable? = null
    private var lastTabAt = 0L

    private fun requestTab(index: Int) {
        // Reselecting the current tab does nothing at the top level; with a detail page open it
        // still goes through, which pops back to that tab.
        if (pendingTab == null && index == tab && supportFragmentManager.backStackEntryCount == 0) return
        pendingTab?.let { tabHandler.removeCallbacks(it) }
        // Requests within 350 ms of the last switch wait 100 ms and skip the animation; a newer
        // request cancels the pending one, so only the latest tab is shown.
        val rapid = SystemClock.uptimeMillis() - lastTabAt < TAB_THROTTLE_MS
        val swap = Runnable {
            pendingTab = null
            lastTabAt = SystemClock.uptimeMillis()
            showTab(index, animate = !rapid)
        }
        pendingTab = swap
        tabHandler.postDelayed(swap, if (rapid) TAB_THROTTLE_DELAY_MS else 0L)
    }

    private fun showTab(index: Int, animate: Boolean, immediate: Boolean = false) {
        // A direct switch cancels any queued tap so the queued one can't override it later.
        pendingTab?.let { tabHandler.removeCallbacks(it) }
        pendingTab = null
        tab = index
        val destination = fragmentFor(index)

        // All detail pages are popped before the tab swap, so a tab change always lands at the top
        // level.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack(
                null,
                androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE,
            )
        }

        val transaction = supportFragmentManager.beginTransaction().setReorderingAllowed(true)
        if (animate) {
            transaction.setCustomAnimations(R.anim.tab_fade_in, R.anim.tab_fade_out)
        }
        transaction.replace(R.id.container, destination)
        if (immediate) transaction.commitNow() else transaction.commit()
    }

    companion object {
        private const val KEY_TAB = "tab"
        private const val EXIT_WINDOW_MS = 2000L
        // Tab requests within 350 ms of the last switch are delayed and
        // coalesced into a single jump to the latest.
        private const val TAB_THROTTLE_MS = 350L
        private const val TAB_THROTTLE_DELAY_MS = 100L
        const val EXTRA_ALBUM_ID = "open_album_id"
        const val EXTRA_ALBUM_NAME = "open_album_name"
        const val EXTRA_ARTIST_NAME = "open_artist_name"
        const val EXTRA_ARTIST_ONLINE = "open_artist_online"
        const val EXTRA_OPEN_PLAYLISTS = "open_playlists"

        const val ACTION_SHUFFLE_PLAY = "app.elravia.elravia.action.SHUFFLE_PLAY"
        const val ACTION_OPEN_LIBRARY = "app.elravia.elravia.action.OPEN_LIBRARY"
        const val ACTION_OPEN_ONLINE = "app.elravia.elravia.action.OPEN_ONLINE"
    }
}
