/*
 * Holds direct references to the views of one screen: red, green and blue slider-and-label pairs,
 * a hex text field, two preview images, a list, a button, and a toolbar inside an app bar. The
 * constructor only stores what it receives and does no lookup or null check. The caller must
 * therefore pass every view already found.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityOverlayColorBinding implements ViewBinding {
    public final AppBarLayout appbarOverlayColor;

    public final TextView blueLabel;

    public final Slider blueSlider;

    public final ImageView colorPreview;

    public final ImageView colorPreviewBar;

    public final NestedScrollView editorScroll;

    public final TextView greenLabel;

    public final Slider greenSlider;

    public final TextInputEditText hexInput;

    public final RecyclerView listOverlayColor;

    public final MaterialButton matchBaseColorButton;

    /**
     * Passed in separately from rootView; getRoot returns rootView, not this field.
     */
    public final CoordinatorLayout overlayColorRoot;

    public final TextView redLabel;

    public final Slider redSlider;

    public final MaterialToolbar toolbarOverlayColor;

    public final CoordinatorLayout rootView;

    /**
     * Each argument is assigned straight to its field with no checks, so a null argument leaves
     * that field null.
     */
    public ActivityOverlayColorBinding(CoordinatorLayout rootView, AppBarLayout appbarOverlayColor, TextView blueLabel, Slider blueSlider, ImageView colorPreview, ImageView colorPreviewBar, NestedScrollView editorScroll, TextView greenLabel, Slider greenSlider, TextInputEditText hexInput, RecyclerView listOverlayColor, MaterialButton matchBaseColorButton, CoordinatorLayout overlayColorRoot, TextView redLabel, Slider redSlider, MaterialToolbar toolbarOverlayColor) {
        this.rootView = rootView;
        this.appbarOverlayColor = appbarOverlayColor;
        this.blueLabel = blueLabel;
        this.blueSlider = blueSlider;
        this.colorPreview = colorPreview;
        this.colorPreviewBar = colorPreviewBar;
        this.editorScroll = editorScroll;
        this.greenLabel = greenLabel;
        this.greenSlider = greenSlider;
        this.hexInput = hexInput;
        this.listOverlayColor = listOverlayColor;
        this.matchBaseColorButton = matchBaseColorButton;
        this.overlayColorRoot = overlayColorRoot;
        this.redLabel = redLabel;
        this.redSlider = redSlider;
        this.toolbarOverlayColor = toolbarOverlayColor;
    }

    public static ActivityOverlayColorBinding inflate(android.view.LayoutInflater inflater) {
        CoordinatorLayout root = (CoordinatorLayout) inflater.inflate(club.nordalix.mobile.R.layout.activity_overlay_color, null, false);
        return new ActivityOverlayColorBinding(root, root.findViewById(club.nordalix.mobile.R.id.appbar_overlay_color), root.findViewById(club.nordalix.mobile.R.id.blue_label), root.findViewById(club.nordalix.mobile.R.id.blue_slider), root.findViewById(club.nordalix.mobile.R.id.color_preview), root.findViewById(club.nordalix.mobile.R.id.color_preview_bar), root.findViewById(club.nordalix.mobile.R.id.editor_scroll), root.findViewById(club.nordalix.mobile.R.id.green_label), root.findViewById(club.nordalix.mobile.R.id.green_slider), root.findViewById(club.nordalix.mobile.R.id.hex_input), root.findViewById(club.nordalix.mobile.R.id.list_overlay_color), root.findViewById(club.nordalix.mobile.R.id.match_base_color_button), root, root.findViewById(club.nordalix.mobile.R.id.red_label), root.findViewById(club.nordalix.mobile.R.id.red_slider), root.findViewById(club.nordalix.mobile.R.id.toolbar_overlay_color));
    }

    @Override
    public final View getRoot() {
        return this.rootView;
    }
}
