/*
 * Inflates the dialog_gpu_unswizzle layout: dropdowns for the texture, stream and chunk sizes and
 * the reset button, under a LinearLayout root.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import club.nordalix.mobile.R;

public final class DialogGpuUnswizzleBinding implements ViewBinding {
    public final LinearLayout rootView;

    public final MaterialAutoCompleteTextView dropdownTextureSize;

    public final MaterialAutoCompleteTextView dropdownStreamSize;

    public final MaterialAutoCompleteTextView dropdownChunkSize;

    public final MaterialButton buttonReset;

    public DialogGpuUnswizzleBinding(LinearLayout rootView, MaterialAutoCompleteTextView dropdownTextureSize, MaterialAutoCompleteTextView dropdownStreamSize, MaterialAutoCompleteTextView dropdownChunkSize, MaterialButton buttonReset) {
        this.rootView = rootView;
        this.dropdownTextureSize = dropdownTextureSize;
        this.dropdownStreamSize = dropdownStreamSize;
        this.dropdownChunkSize = dropdownChunkSize;
        this.buttonReset = buttonReset;
    }

    public static DialogGpuUnswizzleBinding inflate(LayoutInflater layoutInflater) {
        // The view is inflated with no parent and is not attached. Its XML layout params are not
        // resolved against a parent, and the caller must place rootView itself.
        View inflate = layoutInflater.inflate(R.layout.dialog_gpu_unswizzle, null, false);
        // The root is cast to LinearLayout, and the findViewById results are passed on unchecked.
        // A missing id therefore leaves that field null instead of failing here. The reset
        // button's id is button_reset_unswizzle.
        return new DialogGpuUnswizzleBinding((LinearLayout) inflate,
                inflate.findViewById(R.id.dropdown_texture_size),
                inflate.findViewById(R.id.dropdown_stream_size),
                inflate.findViewById(R.id.dropdown_chunk_size),
                inflate.findViewById(R.id.button_reset_unswizzle));
    }

    @Override
    public View getRoot() {
        return this.rootView;
    }
}
