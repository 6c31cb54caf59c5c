/*
 * Produces and caches bitmap previews of overlay presets. Callers build a key with signature,
 * which joins the preset content with the current scale, opacity and control layout, then call
 * enqueueRender. enqueueRender collapses repeat requests for one key into a single post to the
 * main looper. That post renders through renderBitmap when the key is not cached and hands the
 * bitmap to every callback queued for the key. renderBitmap builds an InputOverlay off screen,
 * sets the static preview state in InputOverlay's companion, then measures, lays out and draws it
 * at 16:9 into a new bitmap.
 */
package org.galsatia.yuzu_emu.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.overlay.model.OverlayControl
import org.galsatia.yuzu_emu.overlay.model.OverlayControlData
import org.galsatia.yuzu_emu.overlay.model.OverlayLayout
import org.galsatia.yuzu_emu.utils.NativeConfig

/**
 * Caches rendered overlay preset previews keyed by a signature of the preset content (body colour, preset key and
 * color overrides) and the current overlay layout, so changes to either invalidate the cached bitmap.
 */
object OverlayPresetThumbnailCache {
    // Maximum number of cached preview bitmaps.
    private const val CACHE_SIZE = 32
    /**
     * LruCache counts entries by default, so this holds at most 32 bitmaps and evicts the least
     * recently used.
     */
    val cache = LruCache<String, Bitmap>(CACHE_SIZE)
    /**
     * Every render and callback delivery runs on the main thread through this handler.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    // Tracks which signatures have an enqueued render so subsequent callers just append
    // to the pending callback list instead of spawning their own post().
    val inflight = mutableSetOf<String>()
    /**
     * Callbacks wait here by signature and are removed when delivered or when the render throws.
     */
    val pendingCallbacks = mutableMapOf<String, MutableList<(Bitmap) -> Unit>>()

    /**
     * Registers the caller's callback against this `sig` and, if no render is pending for it,
     * posts exactly one render to the main looper. Callbacks are delivered with the cached bitmap.
     */
    fun enqueueRender(
        context: Context,
        sig: String,
        bodyColor: Int,
        presetKey: String,
        colorOverrides: Map<String, Int>,
        callback: ((Bitmap) -> Unit)?
    ) {
        // A null callback still triggers a render, which only fills the cache.
        if (callback != null) {
            pendingCallbacks.getOrPut(sig) { mutableListOf() }.add(callback)
        }

        // Only the first caller for this sig enqueues a post; later callers just append.
        if (!inflight.add(sig)) return

        mainHandler.post {
            try {
                // Skips rendering when the bitmap is already cached and delivers the cached one.
                if (cache.get(sig) == null) {
                    cache.put(sig, renderBitmap(context, bodyColor, presetKey, colorOverrides))
                }
                val result = cache.get(sig) ?: return@post
                pendingCallbacks.remove(sig)?.forEach { it.invoke(result) }
            } catch (e: RuntimeException) {
                // Drop pending callers on failure; the finally block clears inflight so a later
                // request can retry the render.
                pendingCallbacks.remove(sig)
            } finally {
                // Runs after success, failure or the early return, so a later request for the same
                // signature can post again.
                inflight.remove(sig)
            }
        }
    }

    fun signature(bodyColor: Int, presetKey: String?, colorOverrides: Map<String, Any?>): String {
        // Combine the preset content signature with the layout signature so a cached bitmap that no longer
        // matches the current overlay settings or control layout is rendered again.
        val contentSig = OverlayPresetLibrary.contentSignature(bodyColor, presetKey, colorOverrides)
        // The result has the form "<content>|L|<scale>|<opacity>|<controls>"; changing any part
        // gives a new key and a fresh render.
        return "$contentSig|${layoutSignature()}"
    }

    /** Layout signature components. Includes the global overlay scale, opacity, and persisted
     * control-data so any change surfaces a fresh layout signature and busts the cache. */
    fun layoutSignature(): String {
        // Sorting by id keeps the string the same whatever order the native config returns the
        // controls in.
        return "L|" + IntSetting.OVERLAY_SCALE.getInt(false) + "|" +
            IntSetting.OVERLAY_OPACITY.getInt(false) + "|" +
            snapshotControlData()
                .sortedWith(compareBy { it.id })
                .joinToString(";") { c -> c.toString() }
    }

    fun snapshotControlData(): List<OverlayControlData> {
        val raw = NativeConfig.getOverlayControlData()
        // An empty config gives the defaults for every OverlayControl entry. Otherwise stored
        // entries are keyed by id, so a duplicate id keeps the last one, and any entry missing
        // from the config is filled with its default.
        return if (raw.isEmpty()) OverlayControl.entries.map { it.toOverlayControlData() }
        else raw.associateBy { it.id }.toMutableMap().also { byId ->
            OverlayControl.entries.forEach { if (!byId.containsKey(it.id)) byId[it.id] = it.toOverlayControlData() }
        }.values.toList()
    }

    fun renderBitmap(context: Context, bodyColor: Int, presetKey: String, colorOverrides: Map<String, Int>): Bitmap {
        // Width scales with display density between 480 and 1280 px; height keeps a 16:9 aspect.
        val density = context.resources.displayMetrics.density
        // Example: density 1 gives 480 × 270; density 2.75 gives 1320, capped to 1280, so 1280 ×
        // 720.
        val width = (480 * density).toInt().coerceIn(480, 1280)
        val height = width * 270 / 480
        // Width is at least 480, so height is at least 270 and this guard does not change it.
        val safeHeight = if (height < 1) 1 else height

        // Resolve the preset's body colour and color overrides for the preview.
        val (resolvedBody, resolvedOverrides) = OverlayColors.resolveForPreview(context, bodyColor, colorOverrides)

        val overlay = InputOverlay(context, null)
        overlay.staticPreviewMode = true
        overlay.gamelessMode = true
        // Push the resolved colors into the overlay's preview body colors so the thumbnail shows
        // the preset's colors rather than the user's current ones.
        val (body, overrides) = OverlayColors.resolveForPreview(overlay.context, resolvedBody, resolvedOverrides)
        overlay.previewBody = body
        overlay.previewOverrides = overrides
        // Clear any preview control data and mark the preview controls as needing a rebuild.
        overlay.previewControlData = null
        overlay.previewControlsDirty = true
        // Reset the cached preview layout size.
        overlay.previewLayoutWidth = 0
        overlay.previewLayoutHeight = 0

        // Route tint, scale reference and control data lookups through the static preview state
        // before the overlay builds its controls.
        InputOverlay.Companion.StaticPreviewState.tintFor = { bodyColor, controlId, overrides ->
            val resolved = OverlayDisplayController.resolveColorsForViewContext(
                context = overlay.context,
                bodyColor = bodyColor,
                colorOverrides = OverlayDisplayController.parseColorOverrides(overrides),
                previewMode = true
            )
            resolved?.let { colors -> ControlPaintSelection.resolvedTint(controlId, colors, overrides) }
        }
        // Evaluated lazily, so it returns the size set by the measure call further down.
        InputOverlay.Companion.StaticPreviewState.minScreenDimension = {
            minOf(overlay.measuredWidth, overlay.measuredHeight)
        }
        InputOverlay.Companion.StaticPreviewState.controlData = snapshotControlData()
        InputOverlay.Companion.StaticPreviewState.staticPreview = true

        // Pin the overlay to the landscape layout so every cached thumbnail renders the landscape overlay
        // layout.
        overlay.layout = OverlayLayout.Landscape
        overlay.setClickable(false)
        overlay.setFocusable(false)
        overlay.setFocusableInTouchMode(false)
        overlay.setOnTouchListener(null)
        // Controls are refreshed at once only if the overlay already has a size; otherwise a
        // layout is requested and the exact measure and layout below size it.
        if (overlay.measuredWidth > 0 && overlay.measuredHeight > 0) {
            overlay.refreshControls(/* forceParse = */ true)
        } else {
            overlay.requestLayout()
        }
        overlay.invalidate()
        // An exact measure and layout give the detached overlay the bitmap's size before it is
        // drawn synchronously into the canvas.
        overlay.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(safeHeight, View.MeasureSpec.EXACTLY)
        )
        overlay.layout(0, 0, width, safeHeight)
        val bitmap = Bitmap.createBitmap(width, safeHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Fill with the same dark colour as the preview card background (OverlayPresetPreviewView).
        canvas.drawColor(0xFF1A1A1E.toInt())
        overlay.draw(canvas)
        return bitmap
    }
}
