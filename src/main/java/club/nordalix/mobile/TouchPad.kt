/*
 * An on-screen game controller view that lays out buttons for a console string, draws them, and
 * turns touches into key, d-pad or stick, and menu callbacks. onSizeChanged builds the shared
 * geometry (buttons, dpad, menuR) that onDraw and onTouchEvent both read. Each pointer id maps in
 * `held` to the set of keys it currently covers, and press compares the old and new sets to send
 * ACTION_UP and ACTION_DOWN through onKey. One pointer at a time owns the d-pad through
 * dpadFinger, and setDir turns its position into dx/dy. Each handled touch ends with invalidate,
 * so the highlights follow the fingers.
 */
package club.nordalix.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.math.sign

/**
 * Custom-drawn on-screen controller.
 * Multi-touch: each finger tracks its own set of held buttons; the d-pad tracks its own finger.
 * Simultaneous presses are independent.
 */
@SuppressLint("ViewConstructor")
class TouchPad(
    ctx: Context,
    private val console: String,
    private val onKey: (Int, Int) -> Unit,
    private val onDpad: (Float, Float) -> Unit,
    private val onStick: (Float, Float) -> Unit,
    private val onMenu: () -> Unit
) : View(ctx) {

    /**
     * key is the KeyEvent code passed to onKey, and r is the bounds in view pixels. round selects
     * circle versus rounded-rectangle drawing and a full versus 70% label size.
     */
    class Btn(val key: Int, val label: String, val r: RectF, val round: Boolean = true)

    /** When true, only the menu button is drawn and handled. */
    var onlyMenu = false

    /**
     * Stick consoles draw an analog circle and report through onStick instead of onDpad.
     */
    private val stick: Boolean = console in setOf("n64", "n64br", "psp", "pspbr")
    /**
     * For the stick, dx/dy lie in -1..1 with a length of at most 1. For the d-pad each is exactly
     * -1, 0 or 1. onDraw reads them to place the knob or light the arms.
     */
    private var dx = 0f
    private var dy = 0f

    /**
     * Each entry holds a keycode, a label and an offset from the cluster centre in steps of 1.15u.
     * Labels need not match keycode names: the n64 "B" sends BUTTON_Y.
     */
    private fun faces(): List<Triple<Int, String, Pair<Float, Float>>> = when (console) {
        "n64", "n64br" -> listOf(
            Triple(KeyEvent.KEYCODE_BUTTON_A, "A", Pair(0f, 0.7f)), Triple(KeyEvent.KEYCODE_BUTTON_Y, "B", Pair(-0.9f, 0f)),
            Triple(KeyEvent.KEYCODE_BUTTON_X, "C", Pair(0.9f, -0.4f)))
        "megadrive", "megadrivebr", "sega32x" -> listOf(
            Triple(KeyEvent.KEYCODE_BUTTON_Y, "A", Pair(-1f, 0.4f)), Triple(KeyEvent.KEYCODE_BUTTON_B, "B", Pair(0f, 0.05f)),
            Triple(KeyEvent.KEYCODE_BUTTON_A, "C", Pair(1f, -0.3f)))
        "psx", "psxbr", "psp", "pspbr" -> listOf(
            Triple(KeyEvent.KEYCODE_BUTTON_X, "\u25b3", Pair(0f, -1f)), Triple(KeyEvent.KEYCODE_BUTTON_A, "\u25cb", Pair(1f, 0f)),
            Triple(KeyEvent.KEYCODE_BUTTON_B, "\u2715", Pair(0f, 1f)), Triple(KeyEvent.KEYCODE_BUTTON_Y, "\u25a1", Pair(-1f, 0f)))
        "gb", "gbc", "gba", "ngp", "ngpc", "gamegear", "mastersystem", "nes", "fds",
        "supergrafx", "pcengine", "atari2600", "atari7800", "sg1000", "mastersystembr" -> {
            // mastersystembr also matches startsWith("master"), so it gets "1"/"2" labels as well.
            val two = console.startsWith("master") || console == "gamegear" || console == "sg1000"
            listOf(Triple(KeyEvent.KEYCODE_BUTTON_A, if (two) "2" else "A", Pair(0.7f, -0.45f)),
                   Triple(KeyEvent.KEYCODE_BUTTON_B, if (two) "1" else "B", Pair(-0.7f, 0.45f)))
        }
        else -> listOf(
            Triple(KeyEvent.KEYCODE_BUTTON_X, "X", Pair(0f, -1f)), Triple(KeyEvent.KEYCODE_BUTTON_A, "A", Pair(1f, 0f)),
            Triple(KeyEvent.KEYCODE_BUTTON_B, "B", Pair(0f, 1f)), Triple(KeyEvent.KEYCODE_BUTTON_Y, "Y", Pair(-1f, 0f)))
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 255, 255, 255) }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 255, 255, 255); style = Paint.Style.STROKE; strokeWidth = 3f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(220, 255, 255, 255); textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    /**
     * Highlights pressed buttons, active d-pad arms and the stick knob.
     */
    private val on = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 37, 99, 235) }

    private val buttons = ArrayList<Btn>()
    private var dpad = RectF()
    private var menuR = RectF()

    /**
     * Clearing first keeps repeated size changes from stacking duplicate buttons. u is a ninth of
     * the shorter side. For example, 1080x2340 gives u=120, so face buttons are 148.8 px wide, the
     * d-pad is 384 px square and the text is 50.4 px.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        buttons.clear()
        val u = min(w, h) / 9f
        text.textSize = u * 0.42f
        // This is the shared vertical centre of the d-pad and the face cluster, 2.6u above the
        // bottom edge.
        val baseY = h - u * 2.6f
        dpad = RectF(u * 0.6f, baseY - u * 1.6f, u * 3.8f, baseY + u * 1.6f)
        val ccx = w - u * 2.4f; val cby = baseY
        for ((k, lab, off) in faces()) {
            val cx = ccx + off.first * u * 1.15f; val cy = cby + off.second * u * 1.15f
            buttons.add(Btn(k, lab, RectF(cx - u*0.62f, cy - u*0.62f, cx + u*0.62f, cy + u*0.62f)))
        }
        buttons.add(Btn(KeyEvent.KEYCODE_BUTTON_L1, if (console.startsWith("ps")) "L1" else "L",
            RectF(u*0.4f, u*0.4f, u*2.6f, u*1.2f), round = false))
        buttons.add(Btn(KeyEvent.KEYCODE_BUTTON_R1, if (console.startsWith("ps")) "R1" else "R",
            RectF(w - u*2.6f, u*0.4f, w - u*0.4f, u*1.2f), round = false))
        // The "psx" prefix covers psx and psxbr. n64 gets L2 labelled Z, and only psx consoles
        // also get R2.
        if (console.startsWith("psx") || console == "n64" || console == "n64br") {
            buttons.add(Btn(KeyEvent.KEYCODE_BUTTON_L2, if (console.startsWith("n64")) "Z" else "L2",
                RectF(u*0.4f, u*1.5f, u*2.6f, u*2.3f), round = false))
            if (console.startsWith("psx"))
                buttons.add(Btn(KeyEvent.KEYCODE_BUTTON_R2, "R2", RectF(w - u*2.6f, u*1.5f, w - u*0.4f, u*2.3f), round = false))
        }
        val cxm = w / 2f
        buttons.add(Btn(KeyEvent.KEYCODE_BUTTON_SELECT, "SELECT", RectF(cxm - u*2.3f, h - u*0.95f, cxm - u*0.3f, h - u*0.35f), round = false))
        buttons.add(Btn(KeyEvent.KEYCODE_BUTTON_START, "START", RectF(cxm + u*0.3f, h - u*0.95f, cxm + u*2.3f, h - u*0.35f), round = false))
        menuR = RectF(cxm - u*0.5f, u*0.25f, cxm + u*0.5f, u*0.95f)
    }

    override fun onDraw(c: Canvas) {
        c.drawRoundRect(menuR, 30f, 30f, fill)
        c.drawText("\u2630", menuR.centerX(), menuR.centerY() + text.textSize / 3f, text)
        // In menu-only mode the d-pad and buttons are neither drawn nor hit-tested.
        if (onlyMenu) return
        if (stick) {
            c.drawCircle(dpad.centerX(), dpad.centerY(), dpad.width() / 2, fill)
            c.drawCircle(dpad.centerX(), dpad.centerY(), dpad.width() / 2, line)
            // The knob offset is the direction times a third of the d-pad width, so full
            // deflection puts its centre two thirds of the radius out.
            c.drawCircle(dpad.centerX() + dx * dpad.width() / 3, dpad.centerY() + dy * dpad.width() / 3,
                dpad.width() / 5, on)
        } else {
            val s = dpad.width() / 3
            // These are grid cells top, left, right, bottom and centre. The centre cell never
            // lights.
            for ((px, py) in listOf(1 to 0, 0 to 1, 2 to 1, 1 to 2, 1 to 1)) {
                val r = RectF(dpad.left + px*s, dpad.top + py*s, dpad.left + (px+1)*s, dpad.top + (py+1)*s)
                val hot = (px == 1 && py == 0 && dy < 0) || (px == 1 && py == 2 && dy > 0) ||
                          (px == 0 && py == 1 && dx < 0) || (px == 2 && py == 1 && dx > 0)
                c.drawRoundRect(r, 12f, 12f, if (hot) on else fill)
            }
        }
        // This is the union over all fingers, so a button stays lit while any finger still holds
        // it.
        val live = held.values.flatten().toSet()
        for (b in buttons) {
            val p = if (b.key in live) on else fill
            if (b.round) { c.drawCircle(b.r.centerX(), b.r.centerY(), b.r.width()/2, p)
                           c.drawCircle(b.r.centerX(), b.r.centerY(), b.r.width()/2, line) }
            else { c.drawRoundRect(b.r, 24f, 24f, p); c.drawRoundRect(b.r, 24f, 24f, line) }
            // text is shared by every label, so its size is shrunk for rectangular buttons and
            // then restored.
            val old = text.textSize
            if (!b.round) text.textSize = old * 0.7f
            c.drawText(b.label, b.r.centerX(), b.r.centerY() + text.textSize / 3f, text)
            text.textSize = old
        }
    }

    // pointerId -> currently held buttons
    private val held = HashMap<Int, Set<Int>>()
    /**
     * -1 means no pointer owns the d-pad. A second finger landing in the d-pad area takes
     * ownership from the first.
     */
    private var dpadFinger = -1

    /**
     * Each button's hit area is widened by 18% of its width on every side, about 26.8 px for a
     * 148.8 px button. A touch in overlapping areas returns several keys, which are pressed
     * together.
     */
    private fun keysAt(x: Float, y: Float): Set<Int> {
        val s = HashSet<Int>()
        for (b in buttons) {
            val pad = b.r.width() * 0.18f
            if (x >= b.r.left - pad && x <= b.r.right + pad && y >= b.r.top - pad && y <= b.r.bottom + pad) s.add(b.key)
        }
        return s
    }

    /**
     * Releases are sent before new presses, with one vibration per newly pressed key. An unchanged
     * set sends nothing.
     */
    private fun press(finger: Int, keys: Set<Int>) {
        val prev = held[finger] ?: emptySet<Int>()
        for (k in prev - keys) onKey(KeyEvent.ACTION_UP, k)
        for (k in keys - prev) { onKey(KeyEvent.ACTION_DOWN, k); vibrate() }
        held[finger] = keys
    }

    private val vib = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    /**
     * Failures are swallowed, and vib is null when the service is not a Vibrator.
     */
    private fun vibrate() { try { vib?.vibrate(VibrationEffect.createOneShot(12, 80)) } catch (_: Exception) {} }

    private fun setDir(x: Float, y: Float) {
        // Both axes divide by half the width, which is valid because the d-pad is square (3.2u
        // each way). Each axis is clamped separately.
        var nx = ((x - dpad.centerX()) / (dpad.width() / 2)).coerceIn(-1f, 1f)
        var ny = ((y - dpad.centerY()) / (dpad.width() / 2)).coerceIn(-1f, 1f)
        if (stick) {
            val len = kotlin.math.hypot(nx, ny)
            // Per-axis clamping lets corners reach a length of √2, so the vector is scaled back
            // onto the unit circle: (1,1) becomes about (0.707, 0.707).
            if (len > 1f) { nx /= len; ny /= len }
            dx = nx; dy = ny; onStick(dx, dy)
        } else {
            // The dead zone is a third of the radius: nx=0.5 gives 1, and nx=-0.2 gives 0.
            // Diagonals result when both axes pass it.
            dx = if (nx.absoluteValue > 0.33f) nx.sign else 0f
            dy = if (ny.absoluteValue > 0.33f) ny.sign else 0f
            onDpad(dx, dy)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // actionIndex names the pointer that went down or up. MOVE ignores it and walks all
        // pointers.
        val pi = e.actionIndex
        val pid = e.getPointerId(pi)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = e.getX(pi); val y = e.getY(pi)
                // The menu is checked first so it still works in menu-only mode. The early return
                // skips invalidate.
                if (menuR.contains(x, y)) { onMenu(); return true }
                else if (onlyMenu) return false
                else {
                    // The d-pad capture area extends a quarter of its width beyond every edge.
                    val r = dpad.width() * 0.25f
                    if (x in (dpad.left - r)..(dpad.right + r) && y in (dpad.top - r)..(dpad.bottom + r)) {
                        dpadFinger = pid; setDir(x, y)
                    } else press(pid, keysAt(x, y))
                }
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    val pid2 = e.getPointerId(i); val x = e.getX(i); val y = e.getY(i)
                    when {
                        pid2 == dpadFinger -> setDir(x, y)
                        // Fingers that landed outside the d-pad have a `held` entry even when its
                        // set is empty, so sliding onto a button presses it.
                        held.containsKey(pid2) -> press(pid2, keysAt(x, y))
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // A cancel resets the d-pad whoever owned it, and also releases every finger's
                // keys.
                if (pid == dpadFinger || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                    dpadFinger = -1; dx = 0f; dy = 0f
                    if (stick) onStick(0f, 0f) else onDpad(0f, 0f)
                }
                if (e.actionMasked == MotionEvent.ACTION_CANCEL) for (k in held.keys.toList()) press(k, emptySet())
                else press(pid, emptySet())
                // Dropping the entry stops later moves from a reused pointer id being treated as a
                // held finger.
                held.remove(pid)
            }
        }
        invalidate()
        // In menu-only mode only the menu-down branch claims the gesture. Everything else is left
        // unconsumed.
        return !onlyMenu
    }
}
