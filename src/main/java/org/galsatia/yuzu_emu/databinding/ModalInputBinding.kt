/*
 * Binds modal_input, an EditText inside a FrameLayout root. inflate uses no parent and does not
 * attach, so the caller must place rootView itself.
 */
package org.galsatia.yuzu_emu.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import club.nordalix.mobile.R

class ModalInputBinding(val rootView: FrameLayout, val modalInput: EditText) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ModalInputBinding {
            val view = inflater.inflate(R.layout.modal_input, null, false)
            return ModalInputBinding(view as FrameLayout, view.findViewById(R.id.modal_input)!!)
        }
    }
}
