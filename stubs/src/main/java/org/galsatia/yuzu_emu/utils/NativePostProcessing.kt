/*
 * Stand-in for the emulator core's post-processing (the engine and its renderer are not part of
 * this program). It keeps the chain of shader slots with their uniform values, the named presets
 * and the on/off switch; store writes them through NativeConfig, which reads them back at start
 * (setEnabled stores at once).
 * The shaders it offers are a fixed list of two.
 */
package org.galsatia.yuzu_emu.utils

import java.util.Locale
import kotlin.math.roundToInt

object NativePostProcessing {
    class Uniform(
        val name: String,
        val components: Int,
        val min: Float,
        val max: Float,
        val step: Float,
        val default: Float
    ) {
        val steps: Int get() = ((max - min) / step).roundToInt()

        /** Text for slider position [position], the value being position * step + min. */
        fun describe(position: Int): String = String.format(Locale.ROOT, "%.2f", position * step + min)
    }

    class Shader(val file: String, val technique: String, val uniforms: List<Uniform>)

    class Slot(val file: String, val technique: String, val uniforms: List<Uniform>) {
        val values: MutableMap<String, FloatArray> =
            uniforms.associateTo(LinkedHashMap()) { it.name to FloatArray(it.components) { _ -> it.default } }
    }

    private val shaders = listOf(
        Shader("Sharpen.fx", "Sharpen", listOf(Uniform("strength", 1, 0f, 1f, 0.05f, 0.5f))),
        Shader(
            "ColorAdjust.fx", "ColorAdjust",
            listOf(Uniform("saturation", 1, 0f, 2f, 0.1f, 1f), Uniform("gain", 3, 0f, 2f, 0.1f, 1f))
        )
    )
    private val slots = ArrayList<Slot>()
    private val presets = LinkedHashMap<String, String>()
    private var preset = ""
    private var enabled = false
    private var loaded = false

    private fun load() {
        if (loaded) return
        loaded = true
        slots.clear()
        slots.addAll(parse(NativeConfig.getString("post_processing_chain", true).orEmpty()))
        presets.clear()
        NativeConfig.getString("post_processing_presets", true).orEmpty().lines()
            .filter { '=' in it }.forEach { presets[it.substringBefore('=')] = it.substringAfter('=') }
        preset = NativeConfig.getString("post_processing_preset", true).orEmpty()
        enabled = NativeConfig.getBoolean("post_processing_enabled", true) ?: false
    }

    private fun serialize(chain: List<Slot>): String = chain.joinToString(";") { slot ->
        (listOf(slot.file, slot.technique) +
            slot.values.map { (name, v) -> name + ":" + v.joinToString(",") }).joinToString("|")
    }

    private fun parse(text: String): List<Slot> = text.split(';').filter { it.isNotEmpty() }.mapNotNull { entry ->
        val parts = entry.split('|')
        val shader = shaders.find { it.file == parts[0] && it.technique == parts.getOrNull(1) }
            ?: return@mapNotNull null
        Slot(shader.file, shader.technique, shader.uniforms).also { slot ->
            parts.drop(2).forEach { part ->
                val v = slot.values[part.substringBefore(':')] ?: return@forEach
                part.substringAfter(':').split(',').forEachIndexed { i, s ->
                    if (i < v.size) s.toFloatOrNull()?.let { v[i] = it }
                }
            }
        }
    }

    fun listShaders(): List<Shader> = shaders

    @Synchronized
    fun chain(): List<Slot> = load().let { ArrayList(slots) }

    @Synchronized
    fun append(file: String, technique: String) {
        load()
        val shader = shaders.first { it.file == file && it.technique == technique }
        slots.add(Slot(file, technique, shader.uniforms))
    }

    @Synchronized
    fun remove(index: Int) {
        load()
        slots.removeAt(index)
    }

    @Synchronized
    fun resetValues(index: Int) {
        load()
        slots[index].uniforms.forEach { u -> slots[index].values[u.name]?.fill(u.default) }
    }

    @Synchronized
    fun setValue(index: Int, name: String, component: Int, value: Float) {
        load()
        slots[index].values.getValue(name)[component] = value
    }

    @Synchronized
    fun getValue(index: Int, name: String, component: Int): Float = load().let {
        slots[index].values.getValue(name)[component]
    }

    @Synchronized
    fun clearChain() {
        load()
        slots.clear()
    }

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        load()
        this.enabled = enabled
        store()
    }

    @Synchronized
    fun isEnabled(): Boolean = load().let { enabled }

    @Synchronized
    fun listPresets(): List<String> = load().let { presets.keys.toList() }

    @Synchronized
    fun savePreset(name: String) {
        load()
        presets[name] = serialize(slots)
        preset = name
        store()
    }

    @Synchronized
    fun applyPreset(name: String) {
        load()
        val chain = presets[name] ?: return
        slots.clear()
        slots.addAll(parse(chain))
        preset = name
        store()
    }

    @Synchronized
    fun deletePreset(name: String) {
        load()
        presets.remove(name)
        if (preset == name) preset = ""
        store()
    }

    @Synchronized
    fun clearPreset() {
        load()
        preset = ""
    }

    /** Writes chain, presets, active preset and switch to the global config file. */
    @Synchronized
    fun store() {
        load()
        NativeConfig.setString("post_processing_chain", serialize(slots))
        NativeConfig.setString("post_processing_presets", presets.entries.joinToString("\n") { "${it.key}=${it.value}" })
        NativeConfig.setString("post_processing_preset", preset)
        NativeConfig.setBoolean("post_processing_enabled", enabled)
        NativeConfig.saveGlobalConfig()
    }
}
