/*
 * Integer settings kept in the native config under their keys; a null read yields defaultValue,
 * writes pass straight to NativeConfig.setInt, and reset stores the default the same way.
 */
package org.galsatia.yuzu_emu.features.settings.model

import org.galsatia.yuzu_emu.utils.NativeConfig

enum class IntSetting(override val key: String, val defaultValue: Int) : AbstractIntSetting {
    RENDERER_RESOLUTION("resolution_setup", 2),
    RENDERER_SCALING_FILTER("scaling_filter", 1),
    RENDERER_ASPECT_RATIO("aspect_ratio", 0),
    RENDERER_ANTI_ALIASING("anti_aliasing", 0),
    RENDERER_ACCURACY("gpu_accuracy", 0),
    RENDERER_FRAME_GEN_MULTIPLIER("frame_gen_multiplier", 2),
    RENDERER_FRAME_GEN_TARGET_RATE("frame_gen_target_rate", 0),
    RENDERER_FRAME_GEN_FLOW_SCALE("frame_gen_flow_scale", 100),
    /**
     * These three defaults, 256, 16 and 4, each appear in GpuUnswizzleDialogFragment's size
     * arrays, so its dropdowns show them preselected.
     */
    GPU_UNSWIZZLE_TEXTURE_SIZE("gpu_unswizzle_texture_size", 256),
    GPU_UNSWIZZLE_STREAM_SIZE("gpu_unswizzle_stream_size", 16),
    GPU_UNSWIZZLE_CHUNK_SIZE("gpu_unswizzle_chunk_size", 4),
    OVERLAY_SCALE("control_scale", 50),
    OVERLAY_OPACITY("control_opacity", 100),
    OVERLAY_COLOR("overlay_color", 0);

    override fun getInt(needsGlobal: Boolean): Int =
        NativeConfig.getInt(key, needsGlobal) ?: defaultValue

    override fun setInt(value: Int) {
        NativeConfig.setInt(key, value)
    }

    /**
     * Reads with needsGlobal false, the same way the dialogs read the value they start from.
     */
    override val valueAsString: String get() = getInt().toString()

    override fun setGlobal() = NativeConfig.setGlobal(key, true)

    override fun reset() = setInt(defaultValue)
}
