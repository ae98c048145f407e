/*
 * Helpers shared by the UI screens: settings-aware haptics, first-frame scheduling, dot-font
 * styling, dp conversion, play/pause display, and fragment navigation. The navigation helpers add
 * pages on top of R.id.container and push them onto the back stack; popStable pops back while
 * briefly holding the soft-input adjust mode fixed. guardSearch and endEditing work as a pair:
 * taps outside the search bar either close the search or end editing. Two file-level variables
 * hold state across calls: a cached Vibrator and the soft-input mode saved by popStable.
 */
package app.elravia.elravia.ui.common

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.view.animation.LinearInterpolator

import androidx.activity.OnBackPressedCallback
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.transition.Slide

import app.elravia.elravia.R
import app.elravia.elravia.data.SettingsStore

import kotlin.math.abs

/** 한 번 얻어 재사용하는 앱 전역 Vibrator. 햅틱 설정이 꺼져 있으면 조회하지 않음. */
private var appVibrator: Vibrator? = null

/**
 * Plays a one-shot vibration sized by type, for example LONG_PRESS gives 40 ms at amplitude 255,
 * or the default amplitude when the device lacks amplitude control. It falls back to the view's
 * own performHapticFeedback when no vibrator exists or vibrate throws, and does nothing when
 * haptics are off in settings.
 */
fun View.haptic(type: Int) {
    if (!SettingsStore.haptics) return
    // The lookup runs only while the cache is null, so a null result is retried on the next call;
    // API 31+ goes through VibratorManager.
    val vib = appVibrator ?: (context.applicationContext.let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            it.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else @Suppress("DEPRECATION") (it.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
    }.also { appVibrator = it })
    if (vib == null || !vib.hasVibrator()) { performHapticFeedback(type); return }
    val (ms, amp) = when (type) {
        HapticFeedbackConstants.LONG_PRESS -> 40L to 255
        HapticFeedbackConstants.CONTEXT_CLICK -> 22L to 170
        else -> 15L to 130   // 기타 — 짧고 약하게
    }
    runCatching {
        vib.vibrate(VibrationEffect.createOneShot(
            ms, if (vib.hasAmplitudeControl()) amp else VibrationEffect.DEFAULT_AMPLITUDE))
    }.onFailure { performHapticFeedback(type) }
}

/** 전역 햅틱 설정을 뷰의 햅틱 피드백 활성 여부에 반영. */
fun View.respectHaptics() { isHapticFeedbackEnabled = SettingsStore.haptics }

/** 첫 pre-draw 이후 post 로 한 프레임 더 양보한 뒤 작업 실행.
 *  그 사이 fragment view 가 바뀌었으면 실행하지 않고, view 가 없으면 아무것도 안 함. */
fun Fragment.afterFirstFrame(block: () -> Unit) {
    // Nothing is scheduled when the view is not yet created or is already destroyed.
    val v = view ?: return
    // The identity check drops the block if the fragment's view was recreated between the pre-draw
    // and the posted run.
    OneShotPreDrawListener.add(v) { v.post { if (view === v) block() } }
}

fun TextView.useDot() {
    typeface = Fonts.dot(context)
    // 도트 폰트는 1.4배로 키움. 재호출 시 중복 확대되지 않도록 태그로 1회만 적용.
    if (getTag(R.id.dot_scaled) == null) {
        setTag(R.id.dot_scaled, true)
        // textSize is already in pixels, so scaling it in PX units gives exactly 1.4 times the
        // current size, e.g. 20px becomes 28px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.4f)
    }
}

/** [TextView.useDot] as a plain function, for the callers that pass the view as an argument. */
@JvmName("useDotOn") fun useDot(view: TextView) = view.useDot()

/** 페이지 제목용 도트 폰트 — 24sp 고정 크기 */
fun TextView.useDotTitle() {
    typeface = Fonts.dot(context)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
}

/**
 * Truncates rather than rounds, e.g. 9 at density 2.625 gives 23.625, which becomes 23.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/** [Context.dp] as a plain function, for the callers that pass the context as the first argument. */
@JvmName("dpOf") fun dp(ctx: Context, value: Int): Int = ctx.dp(value)

fun TextView.showPlayState(playing: Boolean) {
    setText(if (playing) R.string.opt_pause else R.string.opt_play)
    setCompoundDrawablesRelativeWithIntrinsicBounds(
        if (playing) R.drawable.ic_pause_s else R.drawable.ic_play_s, 0, 0, 0)
}

/**
 * animate is ignored; both variants go through setPlayPause with only the playing flag.
 */
fun ImageView.showPlayState(playing: Boolean, @Suppress("UNUSED_PARAMETER") animate: Boolean) {
    setPlayPause(playing)
}

/** 백스택 팝 동안 소프트 입력 adjust 모드를 NOTHING 으로 걸었다가
 *  450ms 뒤 처음 저장해 둔 모드로 되돌린다(액티비티가 살아 있을 때만). */
private var savedSoftMode: Int? = null
/**
 * Without a host activity it pops the back stack without touching the window.
 */
fun Fragment.popStable() {
    val host = activity
    val fm = parentFragmentManager
    if (host == null) { fm.popBackStack(); return }
    val window = host.window
    // Stores the mode only on the first of overlapping calls. If a second pop starts within 450
    // ms, the first callback still restores the true original mode and clears the slot, and the
    // second callback then finds null and does nothing.
    if (savedSoftMode == null) savedSoftMode = window.attributes.softInputMode
    // Clears only the adjust bits (0xF0) and sets ADJUST_NOTHING, keeping the state bits of the
    // current mode.
    window.setSoftInputMode((window.attributes.softInputMode and 0xF0.inv()) or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    fm.popBackStack()
    Handler(Looper.getMainLooper()).postDelayed({
        savedSoftMode?.let { if (!host.isFinishing && !host.isDestroyed) window.setSoftInputMode(it) }
        savedSoftMode = null
    }, 450L)
}

/** [Fragment.popStable] as a plain function, for the callers that pass the fragment as an argument. */
@JvmName("popStableOf") fun popStable(fragment: Fragment) = fragment.popStable()

/** 검색 화면 전환용 커스텀 애니메이션. */
fun FragmentTransaction.searchAnim() = setCustomAnimations(
    R.anim.search_enter, R.anim.search_exit, R.anim.search_pop_enter, R.anim.search_pop_exit)

/** 검색 페이지를 검색 애니메이션과 함께 container 위에 추가하고 백스택에 넣는다. */
fun FragmentManager.openSearch(page: Fragment) {
    beginTransaction()
        .setReorderingAllowed(true)
        .searchAnim()
        .add(R.id.container, page)
        .addToBackStack(null)
        .commit()
}

/** 일반 페이지 전환용 커스텀 애니메이션. */
fun FragmentTransaction.pageAnim() = setCustomAnimations(
    R.anim.page_enter, R.anim.page_exit, R.anim.page_pop_enter, R.anim.page_pop_exit)

/** 페이지를 오른쪽에서 슬라이드 인(320ms)/아웃(300ms, 선형)하도록 설정한 뒤
 *  container 위에 추가하고 백스택에 넣는다. */
fun FragmentManager.pushPage(page: Fragment) {
    // The transitions are set on the page itself before the commit. The enter transition uses a
    // fast-out curve; the return transition is linear.
    page.enterTransition = Slide(Gravity.END).apply {
        duration = 320
        interpolator = android.view.animation.PathInterpolator(0.2f, 0f, 0f, 1f)
    }
    page.returnTransition = Slide(Gravity.END).apply {
        duration = 300
        interpolator = LinearInterpolator()
    }
    beginTransaction()
        .setReorderingAllowed(true)
        .add(R.id.container, page)
        .addToBackStack(null)
        .commit()
}

/** [FragmentManager.pushPage] as a plain function, for the callers that pass the manager first. */
@JvmName("pushPageOn") fun pushPage(fm: FragmentManager, page: Fragment) = fm.pushPage(page)

/** 백 버튼으로 검색을 닫는 콜백을 등록하고, tapAreas 를 탭하면 입력이 비었을 때는
 *  검색을 닫고 아니면 편집만 끝낸다. 등록한 콜백을 반환한다. */
fun Fragment.guardSearch(
    bar: View, input: EditText, holder: View,
    tapAreas: List<View>, close: () -> Unit,
): OnBackPressedCallback {
    // 생성 시점에 검색바가 보일 때만 활성화
    val cb = object : OnBackPressedCallback(bar.visibility == View.VISIBLE) {
        override fun handleOnBackPressed() { close() }
    }
    requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, cb)
    // Movement beyond the system touch slop turns a tap into a pan.
    val slop = ViewConfiguration.get(requireContext()).scaledTouchSlop
    val barRect = Rect()
    for (v in tapAreas) {
        var downX = 0f; var downY = 0f; var tracking = false
        // Each tap area gets its own down position and tracking flag, captured by its listener.
        v.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX; downY = ev.rawY
                    // 검색바 영역 터치는 추적 안 함
                    bar.getGlobalVisibleRect(barRect)
                    // A tap counts only if the bar was visible at touch-down and the touch began
                    // outside the bar's on-screen bounds.
                    tracking = bar.visibility == View.VISIBLE &&
                        !barRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
                }
                MotionEvent.ACTION_UP -> {
                    if (tracking && bar.visibility == View.VISIBLE) {
                        // The bar must still be visible at release. An empty query closes the
                        // search; otherwise only the keyboard and focus are dropped.
                        if (input.text.isNullOrEmpty()) close()
                        else input.endEditing(holder)
                    }
                    tracking = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // 팬이면 탭 후보 폐기
                    if (abs(ev.rawX - downX) > slop || abs(ev.rawY - downY) > slop) tracking = false
                }
                MotionEvent.ACTION_CANCEL -> tracking = false
            }
            false // 소비 안 함 → 기존 click 리스너/팬 드래그 그대로
        }
    }
    return cb
}

/** 키보드를 내리고 포커스를 holder 로 옮겨 편집을 끝낸다. */
fun EditText.endEditing(holder: View) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0) // 소프트 키보드 내림
    holder.setFocusableInTouchMode(true) // holder 가 포커스를 받을 수 있게
    holder.requestFocus()
    // 그래도 포커스가 남아 있으면 직접 해제
    if (hasFocus()) clearFocus()
}

/** [EditText.endEditing] as a plain function, for the callers that pass the input first. */
@JvmName("endEditingOf") fun endEditing(input: EditText, holder: View) = input.endEditing(holder)
