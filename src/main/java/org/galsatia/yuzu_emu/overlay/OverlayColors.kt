/*
 * Keeps the overlay's control colors: a body color in an integer setting, where 0 means follow the
 * app theme, and a per-control override string in a string setting. loadBody and loadOverrides
 * read those settings, and in automatic mode both come from appThemePalette. colorFor puts a small
 * cache on top, keyed by the raw override string and the body color, and write stores new values
 * and clears that cache. Palettes are named color sets, either the theme-derived one or the lazily
 * built staticPalettes, and matchingPalette recognizes them by RGB. parse and serialize convert
 * the override map to and from its comma-separated text form.
 */
package org.galsatia.yuzu_emu.overlay

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.annotation.StringRes
import club.nordalix.mobile.R
import java.util.Locale
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.settings.model.StringSetting
import org.galsatia.yuzu_emu.overlay.model.OverlayControl
import org.galsatia.yuzu_emu.overlay.model.OverlayLayout
import org.galsatia.yuzu_emu.utils.NativeConfig
import org.galsatia.yuzu_emu.utils.ThemeHelper

/**
 * Reads and writes the per-control overlay colors: one body color plus a sparse
 * override map, both stored in settings.
 *
 * The map only contains controls with an override; [colorFor] falls back to the
 * body color for any other control.
 */
object OverlayColors {

    /** A named color set: a body color plus per-control overrides. */
    data class Palette(
        val key: String,
        @StringRes val labelRes: Int,
        val body: Int,
        val overrides: Map<String, Int>,
        // Button face style; "letters" is the only one.
        val face: String = LETTERS,
    )

    /**
     * Default face for every palette; matchingPalette only takes its automatic shortcut when the
     * face equals this value.
     */
    const val LETTERS: String = "letters"

    /**
     * Pairs a control id with the label resource used for it; labelFor searches these by id.
     */
    data class Target(val id: String, @StringRes val labelRes: Int)

    /** Per-control color targets with their labels, in fixed order. */
    val targets: List<Target> = listOf(
        Target(OverlayControl.BUTTON_A.id, R.string.button_a),
        Target(OverlayControl.BUTTON_B.id, R.string.button_b),
        Target(OverlayControl.BUTTON_X.id, R.string.button_x),
        Target(OverlayControl.BUTTON_Y.id, R.string.button_y),
        Target(OverlayControl.COMBINED_DPAD.id, R.string.dpad),
        Target(OverlayControl.BUTTON_L.id, R.string.button_l),
        Target(OverlayControl.BUTTON_R.id, R.string.button_r),
        Target(OverlayControl.BUTTON_ZL.id, R.string.button_zl),
        Target(OverlayControl.BUTTON_ZR.id, R.string.button_zr),
        Target(OverlayControl.STICK_L.id, R.string.overlay_color_left_stick),
        Target(OverlayControl.STICK_R.id, R.string.overlay_color_right_stick),
        Target(OverlayControl.BUTTON_STICK_L.id, R.string.overlay_stick_left_press),
        Target(OverlayControl.BUTTON_STICK_R.id, R.string.overlay_stick_right_press),
        Target(OverlayControl.BUTTON_MINUS.id, R.string.button_minus),
        Target(OverlayControl.BUTTON_PLUS.id, R.string.button_plus),
        Target(OverlayControl.BUTTON_CAPTURE.id, R.string.button_capture),
        Target(OverlayControl.BUTTON_HOME.id, R.string.button_home),
    )

    /**
     * The app theme's overlay look: body = `?attr/colorPrimary`, stick override =
     * `?attr/colorSecondary`. Under the Eden style the eden palette's colors are used.
     */
    fun appThemePalette(context: Context): Palette {
        /**
         * Under the Eden style the eden palette is reused as it stands, so its gradient overrides
         * become the theme's overrides.
         */
        val (body, overrides) = if (ThemeHelper.activeThemeStyleRes() == R.style.Theme_Eden_Main) {
            // first throws if no palette has this key, so renaming the eden key in staticPalettes
            // would break this branch.
            val eden = staticPalettes.first { it.key == "eden" }
            eden.body to eden.overrides
        } else {
            val themed = ThemeHelper.themedContext(context)

            // Resolves a theme color attribute, white if it isn't set.
            fun themeColor(attr: Int): Int {
                val value = TypedValue()
                return if (ThemeHelper.themedContext(themed).theme.resolveAttribute(attr, value, true)) {
                    value.data
                } else {
                    Color.WHITE
                }
            }

            // The primary color becomes the body; the secondary color is only a candidate for the
            // stick overrides below.
            val primary = themeColor(R.attr.colorPrimary)
            val secondary = themeColor(R.attr.colorSecondary)
            val accents = buildMap<String, Int> {
                // Only store the accent when it actually differs from the body.
                if (secondary and 0xFFFFFF != primary and 0xFFFFFF) {
                    put(OverlayControl.STICK_L.id, secondary)
                    put(OverlayControl.STICK_R.id, secondary)
                }
            }
            primary to accents
        }
        return Palette(APP_THEME, R.string.overlay_color_app_theme, body, overrides)
    }

    /**
     * Key of the theme-derived palette; reservedNameKeys reserves it like the built-in keys.
     */
    private const val APP_THEME = "app_theme"

    /** Cached parse so per-frame reads stay cheap. */
    var cachedRaw: String? = null
    /**
     * Zero until the first colorFor call; any body read later that differs from it triggers a
     * reparse.
     */
    private var cachedBody: Int = 0
    private var cachedMap: Map<String, Int> = emptyMap()

    /** The built-in palettes. */
    val staticPalettes: List<Palette> by lazy {
        // All position-based gradients read the default landscape positions, so portrait layouts
        // do not change palette colors.
        val l = OverlayLayout.Landscape
        // Shared with appThemePalette's Eden branch and used as the midpoint color of the eden
        // gradient.
        val edenBody = 0xFF7B4DFF.toInt()
        val joyconRed = 0xFFFF3C28.toInt()
        val joyconBlue = 0xFF0AB9E6.toInt()
        val snesPurple = 0xFF511D93.toInt()
        val snesLavender = 0xFF7B4BB5.toInt()
        val gamecubeGrey = 0xFFC0C0C8.toInt()
        val gamecubeDark = 0xFF2E2A32.toInt()
        val famicomRed = 0xFFE10600.toInt()
        val famicomBrown = 0xFFA10600.toInt()

        // The order here is the order the first matching palette is found in matchingPalette and
        // the order of keys in reservedNameKeys.
        listOf(
            // Stock look: white body, no overrides.
            Palette("original", R.string.overlay_color_default, Color.WHITE, emptyMap()),
            // Gradient along each control's second default landscape coordinate.
            Palette(
                "eden",
                R.string.overlay_preset_eden,
                edenBody,
                OverlayControl.entries.associate { c ->
                    val v = c.getDefaultPositionForLayout(l).second.toFloat().coerceIn(0f, 1f)
                    // With v = 0.25 the color is halfway between the first constant and edenBody;
                    // with v = 0.75 it is halfway between edenBody and the last constant; v = 0.5
                    // yields edenBody exactly.
                    c.id to (
                        if (v <= 0.5f) mix(0xFFFF4D9A.toInt(), v / 0.5f, edenBody)
                        else mix(edenBody, (v - 0.5f) / 0.5f, 0xFF9FD8F5.toInt())
                        )
                },
            ),
            // Controls on the first half of the layout are red, the rest blue.
            Palette(
                "joycon",
                R.string.overlay_preset_joycon,
                joyconBlue,
                OverlayControl.entries.associate { c ->
                    val v = c.getDefaultPositionForLayout(l).first.toFloat()
                    // Every control gets an entry, even those that equal the blue body, so this
                    // map holds all controls.
                    c.id to (if (v < 0.5f) joyconRed else joyconBlue)
                },
            ),
            Palette(
                "super_famicom", R.string.overlay_preset_super_famicom, 0xFFE4E8F0.toInt(),
                face(
                    0xFFE4E8F0.toInt(), 0xFFCC0605.toInt(), 0xFFF9A800.toInt(), 0xFF007243.toInt(), 0xFF2E45B5.toInt(),
                    emptyMap(),
                ),
            ),
            Palette(
                "snes", R.string.overlay_preset_snes, 0xFF8F7FA8.toInt(),
                mapOf(
                    OverlayControl.BUTTON_A.id to snesPurple,
                    OverlayControl.BUTTON_B.id to snesPurple,
                    OverlayControl.BUTTON_X.id to snesLavender,
                    OverlayControl.BUTTON_Y.id to snesLavender,
                    OverlayControl.COMBINED_DPAD.id to snesPurple,
                ),
            ),
            Palette(
                "gamecube", R.string.overlay_preset_gamecube, 0xFF4A3D7A.toInt(),
                mapOf(
                    OverlayControl.BUTTON_A.id to 0xFF6DBF48.toInt(),
                    OverlayControl.BUTTON_B.id to 0xFFE03C31.toInt(),
                    OverlayControl.BUTTON_X.id to gamecubeGrey,
                    OverlayControl.BUTTON_Y.id to gamecubeGrey,
                    OverlayControl.BUTTON_STICK_L.id to gamecubeDark,
                    OverlayControl.BUTTON_STICK_R.id to gamecubeDark,
                    OverlayControl.STICK_L.id to gamecubeGrey,
                    OverlayControl.STICK_R.id to 0xFFFFD200.toInt(),
                    OverlayControl.COMBINED_DPAD.id to gamecubeGrey,
                ),
            ),
            // Red body, grey system buttons and sticks, dark shoulders.
            Palette("nes", R.string.overlay_preset_nes, Color.RED,
                mapOf(OverlayControl.BUTTON_PLUS.id to 0xFF999999.toInt(), OverlayControl.BUTTON_MINUS.id to 0xFF999999.toInt(), OverlayControl.BUTTON_HOME.id to 0xFF999999.toInt(), OverlayControl.BUTTON_CAPTURE.id to 0xFF999999.toInt(),
                    OverlayControl.BUTTON_L.id to 0xFF555555.toInt(), OverlayControl.BUTTON_R.id to 0xFF555555.toInt(), OverlayControl.BUTTON_ZL.id to 0xFF555555.toInt(), OverlayControl.BUTTON_ZR.id to 0xFF555555.toInt(),
                    OverlayControl.STICK_L.id to 0xFF999999.toInt(), OverlayControl.STICK_R.id to 0xFF999999.toInt(), OverlayControl.COMBINED_DPAD.id to 0xFFD10000.toInt(),
                ),
            ),
            // Cream body, red face buttons, brown dpad and stick presses.
            Palette(
                "famicom", R.string.overlay_preset_famicom, 0xFFF3E2C4.toInt(),
                face(
                    0xFFF3E2C4.toInt(), famicomRed, famicomRed, famicomRed, famicomRed,
                    mapOf(
                        OverlayControl.COMBINED_DPAD to famicomBrown,
                        OverlayControl.BUTTON_STICK_L to famicomBrown,
                        OverlayControl.BUTTON_STICK_R to famicomBrown,
                    ),
                ),
            ),
        )
    }

    /** Resolve a color choice (body, overrides) for previewing.
     *  0 (Automatic) means "follow the app theme", so its body and overrides are used. */
    fun resolveForPreview(context: Context, color: Int, overrides: Map<String, Int>): Pair<Int, Map<String, Int>> =
        if (color == 0) {
            // The theme body is forced opaque, like a chosen color in the else branch.
            val theme = appThemePalette(context)
            (theme.body or 0xFF000000.toInt()) to theme.overrides
        } else {
            (color or 0xFF000000.toInt()) to overrides
        }

    /** Effective color for a control in an edited set: its override if set, else the body color. */
    fun resolved(body: Int, controlId: String, overrides: Map<String, Int>): Int {
        // A body of 0 stands for automatic here, so the saved setting decides the base color
        // through loadBody.
        val base = if (body == 0) loadBody() else body or 0xFF000000.toInt()
        return overrides[controlId] ?: base
    }

    /** Effective color for a control: its override if set, else the body color. */
    fun colorFor(controlId: String): Int {
        // Read on every call, so a theme change or a new stored color shows up as a body mismatch
        // against the cache.
        val body = loadBody()
        val rawOverrides = StringSetting.OVERLAY_CONTROL_COLORS.getString()
        // In automatic mode the override map is rebuilt on every call, because the theme's accents
        // can change without the stored string changing.
        if (IntSetting.OVERLAY_COLOR.getInt(false) == 0 ||
            rawOverrides != cachedRaw ||
            body != cachedBody
        ) {
            // The raw string and the body are stored together, so the next call reparses only if
            // either one changes.
            cachedRaw = rawOverrides
            cachedBody = body
            cachedMap = loadOverrides()
        }
        // A control without an override falls back to the current body, not to the cached one.
        return cachedMap[controlId] ?: body
    }

    /** The label resource for a control, or the generic color label if it isn't a target. */
    fun labelFor(controlId: String): Int =
        targets.firstOrNull { it.id == controlId }?.labelRes ?: R.string.overlay_color

    /** The body color: the app theme's when the setting is 0 (automatic),
     *  otherwise the stored color made opaque. */
    fun loadBody(): Int {
        // Passing false to getInt is repeated in every read of this setting in this object.
        val c = IntSetting.OVERLAY_COLOR.getInt(false)
        // Widening to Long and ORing the alpha byte leaves RGB unchanged; for example 0x00336699
        // becomes 0xFF336699.
        return if (c == 0) appThemePalette(YuzuApplication.appContext).body
        else (c.toLong() or 0xFF000000.toInt().toLong()).toInt()
    }

    /** The per-control overrides map. */
    fun loadOverrides(): Map<String, Int> {
        // Gated on the same setting as loadBody, so body and overrides always come from the same
        // source.
        val c = IntSetting.OVERLAY_COLOR.getInt(false)
        return if (c == 0) appThemePalette(YuzuApplication.appContext).overrides
        else parse(StringSetting.OVERLAY_CONTROL_COLORS.getString())
    }

    /**
     * Persist the body color and overrides to the config. 0 keeps the app-theme
     * option; any other body is stored opaque. [face] is not stored.
     */
    fun write(bodyColor: Int, face: String, overrides: Map<String, Int>) {
        // 0 is stored unchanged so the automatic option survives; any other value gets full alpha.
        IntSetting.OVERLAY_COLOR.setInt(if (bodyColor == 0) 0 else bodyColor or 0xFF000000.toInt())
        StringSetting.OVERLAY_CONTROL_COLORS.setString(serialize(overrides))
        // A cached string compared with null differs, so the next colorFor call reparses even if
        // the text is unchanged.
        cachedRaw = null // force re-read next frame
        NativeConfig.saveGlobalConfig()
    }

    /** The palette whose face, body and overrides match the given ones, or null if it's custom. */
    fun matchingPalette(
        body: Int,
        face: String,
        overrides: Map<String, Int>,
        context: Context = YuzuApplication.appContext,
    ): Palette? {
        // The automatic color with the stock face always shows as the app theme.
        if (IntSetting.OVERLAY_COLOR.getInt(false) == 0 && face == LETTERS &&
            body == loadBody() && overrides == loadOverrides()
        ) {
            // The given colors are the stored automatic ones, which automatic mode takes from the
            // theme.
            return appThemePalette(context)
        }
        // Checked before the built-in palettes, so under the Eden style a match on eden colors is
        // reported as the app theme.
        val appTheme = appThemePalette(context)
        if (matches(appTheme, body, overrides, face)) return appTheme
        return staticPalettes.firstOrNull { matches(it, body, overrides, face) }
    }

    /** Same face, and the same RGB for the body and for every control. */
    fun matches(palette: Palette, body: Int, overrides: Map<String, Int>, face: String): Boolean {
        if (palette.face != face) return false
        // Only RGB is compared; alpha differences never prevent a match.
        if (palette.body and 0xFFFFFF != body and 0xFFFFFF) return false
        // Fallbacks apply on both sides, so an override that equals the body matches a missing
        // override. For example, a palette without an A entry matches a map whose A is the body's
        // RGB.
        return OverlayControl.entries.all { c ->
            (palette.overrides[c.id] ?: palette.body) and 0xFFFFFF == (overrides[c.id] ?: body) and 0xFFFFFF
        }
    }

    /** Every reserved preset-name key: the keys and localized labels of the
     *  app-theme palette and all built-in palettes. */
    fun reservedNameKeys(context: Context): LinkedHashSet<String> {
        // A LinkedHashSet drops duplicates, for example a key and a label that normalize the same
        // way, and keeps insertion order.
        val keys = LinkedHashSet<String>()
        (listOf(appThemePalette(context)) + staticPalettes).forEach { p ->
            keys.add(OverlayPresetLibrary.nameKey(p.key))
            // The localized label is reserved too, so the result depends on the context's locale.
            keys.add(OverlayPresetLibrary.nameKey(context.getString(p.labelRes)))
        }
        return keys
    }

    /** Parses a 6 or 8 digit hex color, with or without `#`, as an opaque color.
     *  Null if it isn't hex or has another length. */
    fun parseHex(input: String): Int? {
        // Surrounding whitespace and one leading '#' are removed before the digits are parsed.
        val hex = input.trim().removePrefix("#")
        // Anything that toLongOrNull cannot read in base 16 yields null before the length is
        // checked.
        val v = hex.toLongOrNull(16) ?: return null
        return when (hex.length) {
            6 -> (v or 0xFF000000L).toInt()
            // Any alpha digits are overridden by the OR, so "80112233" and "112233" give the same
            // opaque color.
            8 -> (v or 0xFF000000L).toInt()
            else -> null
        }
    }

    /** Linear blend of two colors by t in 0‥1. */
    fun mix(a: Int, t: Float, b: Int): Int {
        // Values of t outside 0..1 are clamped, so the result always lies between the two inputs.
        val tt = t.coerceIn(0f, 1f)
        // Channels are truncated, not rounded; a red of 0 blended toward 255 with t = 0.5 gives
        // 127, and alpha comes out fully opaque.
        return Color.rgb(
            (Color.red(a) + (Color.red(b) - Color.red(a)) * tt).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * tt).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * tt).toInt(),
        )
    }

    /**
     * Builds an override map from the face button colors and extra [accents].
     * Each color is made opaque and only stored when its RGB differs from [body].
     */
    fun face(body: Int, a: Int, b: Int, x: Int, y: Int, accents: Map<OverlayControl, Int>): LinkedHashMap<String, Int> {
        // Insertion order follows A, B, X, Y, then the accents in their map's iteration order.
        val out = LinkedHashMap<String, Int>()
        fun put(c: OverlayControl, argb: Int) {
            val v = argb or 0xFF000000.toInt()
            // For super_famicom the A color equals the body, so A gets no entry and only B, X and
            // Y are stored.
            if (v and 0xFFFFFF != body and 0xFFFFFF) out[c.id] = v
        }
        put(OverlayControl.BUTTON_A, a)
        put(OverlayControl.BUTTON_B, b)
        put(OverlayControl.BUTTON_X, x)
        put(OverlayControl.BUTTON_Y, y)
        // Accents are added after the face buttons, so an accent for a face button replaces its
        // earlier value or adds it if that value was skipped.
        for ((c, argb) in accents) put(c, argb)
        return out
    }

    /** Serialize as `ID=AARRGGBB,ID=AARRGGBB` in control order. */
    fun serialize(overrides: Map<String, Int>): String {
        // Iterating OverlayControl.entries drops keys that match no control and fixes the order; a
        // value of 0xFF112233 is written as "FF112233" after its id.
        val ordered = OverlayControl.entries.mapNotNull { c -> overrides[c.id]?.let { "${c.id}=${String.format(Locale.US, "%08X", it)}" } }
        return ordered.joinToString(",")
    }

    /** `#RRGGBB` from the low 24 bits of the color. */
    fun hexString(argb: Int): String = String.format(Locale.US, "#%06X", argb and 0xFFFFFF)

    /** Parse `ID=AARRGGBB,ID=AARRGGBB`. Tokens with unknown control IDs or
     *  malformed values are skipped; colors are made opaque. */
    fun parse(raw: String): Map<String, Int> {
        // A blank string means no overrides, so the body color applies to every control.
        if (raw.isBlank()) return emptyMap()
        val out = mutableMapOf<String, Int>()
        for (token in raw.split(',')) {
            val parts = token.split('=')
            // A token with no '=' or more than one, or an id that OverlayControl.from does not
            // recognize, is skipped.
            if (parts.size != 2 || OverlayControl.from(parts[0]) == null) continue
            // A value that is not hex skips only that token; a later token for the same id
            // overwrites an earlier one.
            out[parts[0]] = (parts[1].toLongOrNull(16) ?: continue).or(0xFF000000L).toInt()
        }
        return out
    }
}
