/*
 * The emulation screen: the surface with the input overlay between the side panels (Laterais
 * applies the saved side-panel choice) and a drawer holding the quick-settings panel and the
 * runtime cheats list. Back opens or closes the drawer. Unless the overlay is being edited without
 * a game, the game in the "rom" extra starts once the view exists; its running state is collected
 * by collector 0, which loads that game's cheats into the list.
 */
package org.galsatia.yuzu_emu.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import club.nordalix.Laterais
import club.nordalix.mobile.R
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.adapters.RuntimeCheatAdapter
import org.galsatia.yuzu_emu.dialogs.QuickSettings
import org.galsatia.yuzu_emu.overlay.InputOverlay

class EmulationFragment : Fragment(R.layout.fragment_emulation) {
    private val running = MutableStateFlow(false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Laterais.aplicar(view)
        QuickSettings(this, LinkedHashSet<Int>()).build(view.findViewById<ViewGroup>(R.id.quick_settings_container)!!)
        view.findViewById<RecyclerView>(R.id.runtime_cheats_list)!!.layoutManager = LinearLayoutManager(view.context)
        val drawer = view.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        // Closing the drawer shows the overlay with what its quick settings changed.
        val overlay = view.findViewById<InputOverlay>(R.id.surface_input_overlay)!!
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) = overlay.refreshControls(true)
        })
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawer.isDrawerVisible(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START)
                else drawer.openDrawer(GravityCompat.START)
            }
        })
        viewLifecycleOwner.lifecycleScope.launch { collectWithLaunchId(running, 0) }
        val intent = requireActivity().intent
        val rom = intent.getStringExtra("rom")
        if (rom != null && !intent.getBooleanExtra("overlayGamelessEditMode", false)) {
            NativeLibrary.run(rom)
            running.value = true
        }
    }
}

fun <T> fragmentCollector(fragment: EmulationFragment, id: Int) = FlowCollector<T> { value ->
    if (id == 0 && value == true) {
        fragment.view?.findViewById<RecyclerView>(R.id.runtime_cheats_list)?.adapter =
            RuntimeCheatAdapter(NativeLibrary.getRuntimeCheats().toList())
    }
}
