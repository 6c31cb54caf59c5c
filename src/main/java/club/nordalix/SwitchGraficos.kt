/*
 * Maps a profile number to renderer settings, writes them along with several fixed values, and
 * then persists the global configuration. The aspect ratio depends on the side-panel preference
 * read through Laterais.
 */
package club.nordalix

import kotlin.jvm.JvmStatic
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.utils.NativeConfig

/** Aplica um perfil gráfico e salva a configuração global.
 *  Perfil → (resolução, anti-aliasing):
 *   0 → (1, 0)
 *   2 → (3, 1)
 *   3 → (3, 0)
 *   outros → (2, 1)
 *  A proporção segue a preferência das laterais. */
object SwitchGraficos {

    @JvmStatic fun aplicar(perfil: Int) {
        // Profile 1, a negative number or any unknown number falls to else. For example, perfil 1
        // gives resolution 2 with anti-aliasing 1.
        val (resolucao, suavizador) = when (perfil) {
            0 -> 1 to 0
            2 -> 3 to 1
            3 -> 3 to 0
            else -> 2 to 1
        }
        IntSetting.RENDERER_RESOLUTION.setInt(resolucao)
        IntSetting.RENDERER_SCALING_FILTER.setInt(6)
        val ctx = YuzuApplication.appContext
        IntSetting.RENDERER_ASPECT_RATIO.setInt(if (Laterais.transparentes(ctx)) 4 else 0)
        IntSetting.RENDERER_ANTI_ALIASING.setInt(suavizador)
        IntSetting.RENDERER_ACCURACY.setInt(0)
        BooleanSetting.USE_DOCKED_MODE.setBoolean(false)
        // Saved once, after every setting is written, so the stored config holds the whole
        // profile.
        NativeConfig.saveGlobalConfig()
    }
}
