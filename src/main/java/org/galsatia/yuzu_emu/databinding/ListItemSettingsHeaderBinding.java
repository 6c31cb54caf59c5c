/*
 * Inflates the list_item_settings_header layout, a single text view that is both the row and its
 * title.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.textview.MaterialTextView;

import club.nordalix.mobile.R;

public final class ListItemSettingsHeaderBinding implements ViewBinding {
    public final MaterialTextView rootView;

    public final MaterialTextView title;

    public ListItemSettingsHeaderBinding(MaterialTextView rootView, MaterialTextView title) {
        this.rootView = rootView;
        this.title = title;
    }

    public static ListItemSettingsHeaderBinding inflate(LayoutInflater layoutInflater, ViewGroup parent, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.list_item_settings_header, parent, attachToParent);
        // The cast fails if the layout's root is not a MaterialTextView.
        MaterialTextView root = (MaterialTextView) inflate;
        // The root is itself the title, so both fields name the same view. Setting the title text
        // changes the row directly.
        return new ListItemSettingsHeaderBinding(root, root);
    }

    @Override
    public View getRoot() {
        return this.rootView;
    }
}
